-- Notifications with their details, and the outgoing queues (mail, SMS, WeChat, HTTP), plus the temp file limits.
-- Queue rows are created and destroyed only (no updated_at / deleted_at).

CREATE TABLE IF NOT EXISTS `notify` (
    `id`                VARCHAR(36) NOT NULL PRIMARY KEY,
    `biz_type`          VARCHAR(64),
    `biz_reminded_type` VARCHAR(64),
    `biz_reminded_id`   VARCHAR(64),
    `args`              TEXT,
    `created_by`        VARCHAR(36),
    `created_at`        BIGINT,
    `updated_at`        BIGINT,
    `deleted_at`        BIGINT
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS `notify_detail` (
    `id`          VARCHAR(36) NOT NULL PRIMARY KEY,
    `notify_id`   VARCHAR(36) NOT NULL,
    `msg_type`    VARCHAR(16) NOT NULL,
    `template_id` VARCHAR(64),
    `subject`     VARCHAR(255),
    `data`        MEDIUMTEXT,
    `args`        TEXT,
    `send_from`   VARCHAR(255),
    `send_to`     VARCHAR(255),
    `send_at`     BIGINT,
    `retry`       INT,
    `timeout_at`  BIGINT,
    `result_desc` MEDIUMTEXT,
    `status`      VARCHAR(16),
    `read_at`     BIGINT,
    `created_at`  BIGINT,
    `updated_at`  BIGINT,
    `deleted_at`  BIGINT,
    KEY `idx_notify_detail_notify_id` (`notify_id`),
    KEY `idx_notify_detail_send_to` (`send_to`, `msg_type`, `read_at`)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS `sms_queue` (
    `id`               VARCHAR(36) NOT NULL PRIMARY KEY,
    `notify_detail_id` VARCHAR(36) NOT NULL,
    `data`             MEDIUMTEXT,
    `args`             TEXT,
    `send_to`          VARCHAR(255),
    `send_at`          BIGINT,
    `retry`            INT,
    `timeout_at`       BIGINT,
    `created_at`       BIGINT,
    `template_id`      VARCHAR(64),
    KEY `idx_sms_queue_send_at` (`send_at`),
    KEY `idx_sms_queue_detail` (`notify_detail_id`)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS `mail_queue` (
    `id`               VARCHAR(36) NOT NULL PRIMARY KEY,
    `notify_detail_id` VARCHAR(36) NOT NULL,
    `data`             MEDIUMTEXT,
    `args`             TEXT,
    `send_to`          VARCHAR(255),
    `send_at`          BIGINT,
    `retry`            INT,
    `timeout_at`       BIGINT,
    `created_at`       BIGINT,
    `send_from`        VARCHAR(255),
    `subject`          VARCHAR(255),
    KEY `idx_mail_queue_send_at` (`send_at`),
    KEY `idx_mail_queue_detail` (`notify_detail_id`)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS `wechat_queue` (
    `id`               VARCHAR(36) NOT NULL PRIMARY KEY,
    `notify_detail_id` VARCHAR(36) NOT NULL,
    `data`             MEDIUMTEXT,
    `args`             TEXT,
    `send_to`          VARCHAR(255),
    `send_at`          BIGINT,
    `retry`            INT,
    `timeout_at`       BIGINT,
    `created_at`       BIGINT,
    KEY `idx_wechat_queue_detail` (`notify_detail_id`)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS `http_queue` (
    `id`               VARCHAR(36) NOT NULL PRIMARY KEY,
    `notify_detail_id` VARCHAR(36) NOT NULL,
    `data`             MEDIUMTEXT,
    `args`             TEXT,
    `send_to`          VARCHAR(255),
    `send_at`          BIGINT,
    `retry`            INT,
    `timeout_at`       BIGINT,
    `created_at`       BIGINT,
    KEY `idx_http_queue_detail` (`notify_detail_id`)
) DEFAULT CHARSET = utf8mb4;

-- Temp file limits: times in ms (min 1 min, max 7 days, default 1 day, kept 1 more day before destroy), size per uploader IP.
INSERT INTO `setting` (`id`, `biz_type`, `biz_id`, `code`, `value`, `value_type`, `description`, `is_private`, `created_at`)
VALUES ('8d4b6f2e-0c1a-4c55-9a61-3f0f7b1e0401', 'TEMP_FILE', '00000000-0000-0000-0000-000000000000', 'TTL_MIN', '60000', 'NUMBER', '临时文件最短有效期（毫秒）', 1, 0),
       ('8d4b6f2e-0c1a-4c55-9a61-3f0f7b1e0402', 'TEMP_FILE', '00000000-0000-0000-0000-000000000000', 'TTL_MAX', '604800000', 'NUMBER', '临时文件最长有效期（毫秒）', 1, 0),
       ('8d4b6f2e-0c1a-4c55-9a61-3f0f7b1e0403', 'TEMP_FILE', '00000000-0000-0000-0000-000000000000', 'TTL_DEFAULT', '86400000', 'NUMBER', '临时文件默认有效期（毫秒）', 1, 0),
       ('8d4b6f2e-0c1a-4c55-9a61-3f0f7b1e0404', 'TEMP_FILE', '00000000-0000-0000-0000-000000000000', 'RESIDUE_TTL', '86400000', 'NUMBER', '临时文件过期后保留时间（毫秒）', 1, 0),
       ('8d4b6f2e-0c1a-4c55-9a61-3f0f7b1e0405', 'TEMP_FILE', '00000000-0000-0000-0000-000000000000', 'LIMIT_SIZE_OF_IP', '512MB', 'SIZE', '每个 IP 的临时文件总量', 1, 0);
