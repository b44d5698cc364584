-- Common module: comments, feedback (stored as articles), tags and their use on objects, e-mail filters, icons.
-- Times are epoch milliseconds; a row is live while deleted_at IS NULL or still in the future.

CREATE TABLE IF NOT EXISTS `comment` (
    `id`              VARCHAR(36) NOT NULL PRIMARY KEY,
    `biz_type`        VARCHAR(64) NOT NULL,
    `biz_id`          VARCHAR(64) NOT NULL,
    `parent_id`       VARCHAR(36),
    `root_id`         VARCHAR(36),
    `user_id`         VARCHAR(36),
    `user_nick`       VARCHAR(64),
    `reply_user_id`   VARCHAR(36),
    `reply_user_nick` VARCHAR(64),
    `content`         TEXT,
    `ip`              VARCHAR(255),
    `level`           INT,
    `reply_count`     INT NOT NULL DEFAULT 0,
    `like_count`      INT NOT NULL DEFAULT 0,
    `status`          VARCHAR(32),
    `is_top`          TINYINT(1),
    `last_reply_at`   BIGINT,
    `created_at`      BIGINT,
    `updated_at`      BIGINT,
    `deleted_at`      BIGINT,
    KEY `idx_comment_biz` (`biz_type`, `biz_id`, `parent_id`),
    KEY `idx_comment_root_id` (`root_id`),
    KEY `idx_comment_parent_id` (`parent_id`)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS `article` (
    `id`         VARCHAR(36) NOT NULL PRIMARY KEY,
    `title`      VARCHAR(255),
    `content`    MEDIUMTEXT,
    `likes`      INT,
    `reads`      INT,
    `created_at` BIGINT,
    `updated_at` BIGINT,
    `deleted_at` BIGINT
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS `feedback` (
    `id`           VARCHAR(36) NOT NULL PRIMARY KEY,
    `content_id`   VARCHAR(36),
    `response_id`  VARCHAR(36),
    `status`       VARCHAR(16),
    `module`       VARCHAR(32),
    `ip`           VARCHAR(255),
    `user_id`      VARCHAR(36),
    `responded_by` VARCHAR(36),
    `responded_at` BIGINT,
    `created_at`   BIGINT,
    `updated_at`   BIGINT,
    `deleted_at`   BIGINT
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS `tag` (
    `id`           VARCHAR(36)  NOT NULL PRIMARY KEY,
    `owner_type`   VARCHAR(32)  NOT NULL,
    `owner_id`     VARCHAR(64)  NOT NULL,
    `name_lang_id` VARCHAR(191),
    `created_at`   BIGINT,
    `updated_at`   BIGINT,
    `deleted_at`   BIGINT,
    KEY `idx_tag_owner` (`owner_type`, `owner_id`)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS `tag_apply` (
    `id`         VARCHAR(36) NOT NULL PRIMARY KEY,
    `biz_type`   VARCHAR(32) NOT NULL,
    `biz_id`     VARCHAR(64) NOT NULL,
    `tag_id`     VARCHAR(36) NOT NULL,
    `created_at` BIGINT,
    `updated_at` BIGINT,
    `deleted_at` BIGINT,
    KEY `idx_tag_apply_biz` (`biz_type`, `biz_id`),
    KEY `idx_tag_apply_tag_id` (`tag_id`)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS `email_filter` (
    `id`         VARCHAR(36) NOT NULL PRIMARY KEY,
    `rule`       VARCHAR(255),
    `created_at` BIGINT,
    `updated_at` BIGINT,
    `deleted_at` BIGINT
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS `icon` (
    `id`         VARCHAR(36)  NOT NULL PRIMARY KEY,
    `name`       VARCHAR(128),
    `unicode`    VARCHAR(16),
    `svg`        MEDIUMTEXT,
    `created_at` BIGINT,
    `updated_at` BIGINT,
    `deleted_at` BIGINT
) DEFAULT CHARSET = utf8mb4;
