-- GAO customers, events and points
CREATE TABLE `gao_customer` (
    `id`                     VARCHAR(36)  NOT NULL PRIMARY KEY,
    `store_id`               VARCHAR(36)  NOT NULL,
    `code`                   VARCHAR(64),
    `name`                   VARCHAR(255) NOT NULL,
    `gender`                 VARCHAR(16),
    `birthdate`              VARCHAR(16),
    `birthdate_calendar`     VARCHAR(16),
    `age`                    INT,
    `telephone`              VARCHAR(64),
    `address`                VARCHAR(512),
    `disease`                TEXT,
    `remark`                 TEXT,
    `introducer_customer_id` VARCHAR(36),
    `creator_user_id`        VARCHAR(36),
    `created_at`             BIGINT,
    `updated_at`             BIGINT,
    `deleted_at`             BIGINT,
    KEY `idx_gao_customer_code` (`store_id`, `code`),
    KEY `idx_gao_customer_name` (`store_id`, `name`),
    KEY `idx_gao_customer_introducer` (`introducer_customer_id`),
    KEY `idx_gao_customer_created` (`store_id`, `created_at`)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE `gao_event` (
    `id`            VARCHAR(36)  NOT NULL PRIMARY KEY,
    `store_id`      VARCHAR(36)  NOT NULL,
    `name`          VARCHAR(255) NOT NULL,
    `color`         VARCHAR(32),
    `description`   TEXT,
    `value_type`    VARCHAR(32),
    `value_unit`    VARCHAR(32),
    `require_value` TINYINT(1),
    `require_photo` TINYINT(1),
    `status`        VARCHAR(32),
    `limit_type`    VARCHAR(32),
    `limit_value`   INT,
    `begin_at`      BIGINT,
    `end_at`        BIGINT,
    `sort`          INT,
    `created_at`    BIGINT,
    `updated_at`    BIGINT,
    `deleted_at`    BIGINT,
    KEY `idx_gao_event_store` (`store_id`, `status`)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE `gao_event_role_relation` (
    `id`         VARCHAR(36)  NOT NULL PRIMARY KEY,
    `event_id`   VARCHAR(36)  NOT NULL,
    `role_code`  VARCHAR(128) NOT NULL,
    `created_at` BIGINT,
    `updated_at` BIGINT,
    `deleted_at` BIGINT,
    KEY `idx_gao_event_role_relation_event` (`event_id`)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE `gao_point_account` (
    `id`             VARCHAR(36) NOT NULL PRIMARY KEY,
    `store_id`       VARCHAR(36) NOT NULL,
    `customer_id`    VARCHAR(36) NOT NULL,
    `balance`        BIGINT      NOT NULL DEFAULT 0,
    `total_earned`   BIGINT      NOT NULL DEFAULT 0,
    `total_revoked`  BIGINT      NOT NULL DEFAULT 0,
    `total_adjusted` BIGINT      NOT NULL DEFAULT 0,
    `version`        BIGINT      NOT NULL DEFAULT 0,
    `created_at`     BIGINT,
    `updated_at`     BIGINT,
    `deleted_at`     BIGINT,
    UNIQUE KEY `uk_gao_point_account_customer` (`store_id`, `customer_id`)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE `gao_point_ledger` (
    `id`               VARCHAR(36)  NOT NULL PRIMARY KEY,
    `account_id`       VARCHAR(36)  NOT NULL,
    `store_id`         VARCHAR(36)  NOT NULL,
    `customer_id`      VARCHAR(36)  NOT NULL,
    `change_type`      VARCHAR(32)  NOT NULL,
    `direction`        VARCHAR(32)  NOT NULL,
    `point_delta`      BIGINT       NOT NULL,
    `balance_before`   BIGINT       NOT NULL,
    `balance_after`    BIGINT       NOT NULL,
    `rule_id`          VARCHAR(36),
    `event_id`         VARCHAR(36),
    `event_record_id`  VARCHAR(36),
    `source_payload`   LONGTEXT,
    `idempotency_key`  VARCHAR(255) NOT NULL,
    `remark`           TEXT,
    `operator_user_id` VARCHAR(36),
    `occurred_at`      BIGINT,
    `created_at`       BIGINT,
    `updated_at`       BIGINT,
    `deleted_at`       BIGINT,
    UNIQUE KEY `uk_gao_point_ledger_idempotency` (`idempotency_key`),
    KEY `idx_gao_point_ledger_record` (`event_record_id`, `change_type`),
    KEY `idx_gao_point_ledger_customer` (`store_id`, `customer_id`, `occurred_at`)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE `gao_point_rule` (
    `id`             VARCHAR(36)  NOT NULL PRIMARY KEY,
    `store_id`       VARCHAR(36)  NOT NULL,
    `event_id`       VARCHAR(36)  NOT NULL,
    `name`           VARCHAR(255) NOT NULL,
    `status`         VARCHAR(32)  NOT NULL,
    `trigger_type`   VARCHAR(64)  NOT NULL,
    `point_mode`     VARCHAR(32),
    `point_value`    BIGINT,
    `condition_json` LONGTEXT,
    `begin_at`       BIGINT,
    `end_at`         BIGINT,
    `priority`       INT,
    `exclusive`      TINYINT(1),
    `remark`         TEXT,
    `created_at`     BIGINT,
    `updated_at`     BIGINT,
    `deleted_at`     BIGINT,
    KEY `idx_gao_point_rule_event` (`store_id`, `event_id`, `status`)
) DEFAULT CHARSET = utf8mb4;
