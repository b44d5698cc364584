-- Core tables the server needs at start: users, settings, multilingual texts, logs, attachments.
-- Times are epoch milliseconds; a row is live while deleted_at IS NULL or still in the future.

CREATE TABLE IF NOT EXISTS `user` (
    `id`                 VARCHAR(36)  NOT NULL PRIMARY KEY,
    `name`               VARCHAR(64)  NOT NULL,
    `nick`               VARCHAR(64),
    `password`           VARCHAR(255),
    `email`              VARCHAR(255),
    `email_verify_at`    BIGINT,
    `phone_no`           VARCHAR(32),
    `phone_no_verify_at` BIGINT,
    `gender`             VARCHAR(16),
    `description`        TEXT,
    `avatar_type`        VARCHAR(16),
    `wrapper_type`       VARCHAR(16),
    `exp`                INT,
    `last_login_ip`      VARCHAR(255),
    `last_login_at`      BIGINT,
    `banned_until`       BIGINT,
    `created_at`         BIGINT,
    `updated_at`         BIGINT,
    `deleted_at`         BIGINT,
    KEY `idx_user_name` (`name`),
    KEY `idx_user_email` (`email`),
    KEY `idx_user_phone_no` (`phone_no`)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS `user_behavior_record` (
    `id`          VARCHAR(36) NOT NULL PRIMARY KEY,
    `biz_type`    VARCHAR(64) NOT NULL,
    `user_id`     VARCHAR(36) NOT NULL,
    `target_type` VARCHAR(64) NOT NULL,
    `target_id`   VARCHAR(64) NOT NULL,
    `action_type` VARCHAR(64) NOT NULL,
    `created_at`  BIGINT,
    `updated_at`  BIGINT,
    `deleted_at`  BIGINT,
    KEY `idx_user_behavior_record_target` (`user_id`, `target_type`, `target_id`)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS `setting` (
    `id`          VARCHAR(36)  NOT NULL PRIMARY KEY,
    `biz_type`    VARCHAR(64)  NOT NULL,
    `biz_id`      VARCHAR(64),
    `code`        VARCHAR(128) NOT NULL,
    `value`       MEDIUMTEXT,
    `value_type`  VARCHAR(32),
    `value_args`  TEXT,
    `description` VARCHAR(500),
    `is_private`  TINYINT(1),
    `created_at`  BIGINT,
    `updated_at`  BIGINT,
    `deleted_at`  BIGINT,
    KEY `idx_setting_code` (`biz_type`, `biz_id`, `code`)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS `multilingual` (
    `id`             VARCHAR(191) NOT NULL PRIMARY KEY,
    `zh_cn`          TEXT,
    `zh_tw`          TEXT,
    `en_us`          TEXT,
    `ru_ru`          TEXT,
    `ja_jp`          TEXT,
    `de_de`          TEXT,
    `ko_kr`          TEXT,
    `last_access_at` BIGINT,
    `created_at`     BIGINT,
    `updated_at`     BIGINT,
    `deleted_at`     BIGINT
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS `logger` (
    `id`         VARCHAR(36) NOT NULL PRIMARY KEY,
    `user_id`    VARCHAR(36),
    `module`     VARCHAR(32),
    `level`      VARCHAR(16),
    `operation`  VARCHAR(128),
    `content`    MEDIUMTEXT,
    `result`     MEDIUMTEXT,
    `exception`  MEDIUMTEXT,
    `ip`         VARCHAR(255),
    `created_at` BIGINT,
    `updated_at` BIGINT,
    `deleted_at` BIGINT,
    KEY `idx_logger_operation` (`module`, `operation`)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS `attachment` (
    `id`           VARCHAR(36) NOT NULL PRIMARY KEY,
    `biz_type`     VARCHAR(32) NOT NULL,
    `biz_id`       VARCHAR(64),
    `attach_type`  VARCHAR(64),
    `mongo_id`     VARCHAR(64),
    `title`        VARCHAR(255),
    `name`         VARCHAR(255),
    `mime_type`    VARCHAR(255),
    `metadata`     LONGTEXT,
    `size`         BIGINT,
    `md5`          CHAR(32),
    `uploader_ip`  VARCHAR(255),
    `is_destroyed` TINYINT(1),
    `destroy_at`   BIGINT,
    `created_at`   BIGINT,
    `updated_at`   BIGINT,
    `deleted_at`   BIGINT,
    KEY `idx_attachment_biz` (`biz_type`, `biz_id`, `attach_type`),
    KEY `idx_attachment_mongo_id` (`mongo_id`)
) DEFAULT CHARSET = utf8mb4;

-- Login reads the token lifetime at once (ms; 7 days).
INSERT INTO `setting` (`id`, `biz_type`, `biz_id`, `code`, `value`, `value_type`, `description`, `is_private`, `created_at`)
VALUES ('8d4b6f2e-0c1a-4c55-9a61-3f0f7b1e0001', 'USER', '00000000-0000-0000-0000-000000000000', 'TOKEN_TTL', '604800000',
        'NUMBER', '登录令牌有效期（毫秒）', 1, 0);
