-- Authorization model: permissions, roles (management tree by parent_role_id), direct grants,
-- delegation sets, permission inheritance between roles, and user-role grants.

CREATE TABLE IF NOT EXISTS `permission` (
    `id`                   VARCHAR(36)  NOT NULL PRIMARY KEY,
    `module_code`          VARCHAR(32)  NOT NULL,
    `code`                 VARCHAR(128) NOT NULL,
    `name_lang_id`         VARCHAR(191),
    `builtin`              TINYINT(1),
    `protected_permission` TINYINT(1),
    `owner_type`           VARCHAR(16),
    `owner_id`             VARCHAR(64),
    `created_at`           BIGINT,
    `updated_at`           BIGINT,
    `deleted_at`           BIGINT,
    KEY `idx_permission_code` (`module_code`, `code`)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS `role` (
    `id`             VARCHAR(36)  NOT NULL PRIMARY KEY,
    `module_code`    VARCHAR(32)  NOT NULL,
    `code`           VARCHAR(128) NOT NULL,
    `name_lang_id`   VARCHAR(191),
    `description`    TEXT,
    `builtin`        TINYINT(1),
    `protected_role` TINYINT(1),
    `parent_role_id` VARCHAR(36),
    `owner_type`     VARCHAR(16),
    `owner_id`       VARCHAR(64),
    `created_by`     VARCHAR(36),
    `created_at`     BIGINT,
    `updated_at`     BIGINT,
    `deleted_at`     BIGINT,
    KEY `idx_role_code` (`module_code`, `code`),
    KEY `idx_role_parent` (`parent_role_id`)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS `role_permission` (
    `id`            VARCHAR(36) NOT NULL PRIMARY KEY,
    `role_id`       VARCHAR(36) NOT NULL,
    `permission_id` VARCHAR(36) NOT NULL,
    `created_at`    BIGINT,
    `updated_at`    BIGINT,
    `deleted_at`    BIGINT,
    KEY `idx_role_permission` (`role_id`, `permission_id`)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS `role_permission_delegation` (
    `id`            VARCHAR(36) NOT NULL PRIMARY KEY,
    `role_id`       VARCHAR(36) NOT NULL,
    `permission_id` VARCHAR(36) NOT NULL,
    `created_by`    VARCHAR(36),
    `created_at`    BIGINT,
    `updated_at`    BIGINT,
    `deleted_at`    BIGINT,
    KEY `idx_role_permission_delegation` (`role_id`, `permission_id`)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS `role_permission_inherit` (
    `id`             VARCHAR(36) NOT NULL PRIMARY KEY,
    `parent_role_id` VARCHAR(36) NOT NULL,
    `child_role_id`  VARCHAR(36) NOT NULL,
    `owner_type`     VARCHAR(16),
    `owner_id`       VARCHAR(64),
    `created_by`     VARCHAR(36),
    `created_at`     BIGINT,
    `updated_at`     BIGINT,
    `deleted_at`     BIGINT,
    KEY `idx_role_permission_inherit` (`parent_role_id`, `child_role_id`)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS `user_role` (
    `id`         VARCHAR(36) NOT NULL PRIMARY KEY,
    `user_id`    VARCHAR(36) NOT NULL,
    `role_id`    VARCHAR(36) NOT NULL,
    `created_at` BIGINT,
    `updated_at` BIGINT,
    `deleted_at` BIGINT,
    KEY `idx_user_role` (`user_id`, `role_id`)
) DEFAULT CHARSET = utf8mb4;
