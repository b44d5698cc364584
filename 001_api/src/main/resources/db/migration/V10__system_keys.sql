-- System API access keys (/system/**): a JSON list of {"value": key, "highAuthority": true|false}
INSERT INTO `setting` (`id`, `biz_type`, `biz_id`, `code`, `value`, `value_type`, `description`, `is_private`, `created_at`)
VALUES ('5e7a0c3d-8b21-4f6e-9d10-2c4b6a8e0004', 'SYSTEM', '00000000-0000-0000-0000-000000000000', 'KEYS',
        '[{"value": "system-key", "highAuthority": true}]', 'STRING', '系统 API 访问密钥', 1, 0);
