-- system: async tasks (issue 8)
CREATE TABLE async_task
(
    uuid          CHAR(36)    NOT NULL PRIMARY KEY,
    type          VARCHAR(32) NOT NULL,
    name          VARCHAR(255),
    status        VARCHAR(16) NOT NULL,
    progress      DOUBLE      NOT NULL,
    message       LONGTEXT,
    is_periodical TINYINT(1)  NOT NULL,
    cron          VARCHAR(64),
    can_pause     TINYINT(1)  NOT NULL,
    can_interrupt TINYINT(1)  NOT NULL,
    created_at    BIGINT      NOT NULL,
    start_at      BIGINT      NOT NULL,
    error_at      BIGINT      NOT NULL,
    interrupt_at  BIGINT      NOT NULL,
    died_at       BIGINT      NOT NULL
);

-- server status collection (SYSTEM_STATUS): sample every RATE ms, keep LIMIT samples, watch the NIC whose MAC is NETWORK_MAC
INSERT INTO `setting` (`id`, `biz_type`, `biz_id`, `code`, `value`, `value_type`, `description`, `is_private`, `created_at`)
VALUES ('5e7a0c3d-8b21-4f6e-9d10-2c4b6a8e0001', 'SYSTEM_STATUS', '00000000-0000-0000-0000-000000000000', 'RATE', '3000', 'NUMBER', '服务器状态采样间隔（毫秒）', 1, 0),
       ('5e7a0c3d-8b21-4f6e-9d10-2c4b6a8e0002', 'SYSTEM_STATUS', '00000000-0000-0000-0000-000000000000', 'LIMIT', '1200', 'NUMBER', '服务器状态保留采样数', 1, 0),
       ('5e7a0c3d-8b21-4f6e-9d10-2c4b6a8e0003', 'SYSTEM_STATUS', '00000000-0000-0000-0000-000000000000', 'NETWORK_MAC', '', 'STRING', '监控网卡 MAC 地址', 1, 0);
