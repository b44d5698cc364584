-- GAO stores, business days, GAO users, and the event records the business days renumber
CREATE TABLE `gao_store` (
    `id`              VARCHAR(36)  NOT NULL PRIMARY KEY,
    `code`            VARCHAR(64)  NOT NULL,
    `name`            VARCHAR(255) NOT NULL,
    `status`          VARCHAR(32)  NOT NULL,
    `telephone`       VARCHAR(64),
    `address`         VARCHAR(512),
    `remark`          TEXT,
    `auto_closed_day` TINYINT(1),
    `sort`            INT,
    `created_at`      BIGINT,
    `updated_at`      BIGINT,
    `deleted_at`      BIGINT,
    KEY `idx_gao_store_status` (`status`, `auto_closed_day`)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE `gao_store_business_day` (
    `id`              VARCHAR(36) NOT NULL PRIMARY KEY,
    `store_id`        VARCHAR(36) NOT NULL,
    `date_value`      INT         NOT NULL,
    `status`          VARCHAR(32) NOT NULL,
    `business_day_no` BIGINT,
    `reason`          VARCHAR(512),
    `created_at`      BIGINT,
    `updated_at`      BIGINT,
    `deleted_at`      BIGINT,
    KEY `idx_gao_store_business_day_date` (`store_id`, `date_value`)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE `gao_user` (
    `id`         VARCHAR(36) NOT NULL PRIMARY KEY,
    `store_id`   VARCHAR(36),
    `user_id`    VARCHAR(36) NOT NULL,
    `enabled`    TINYINT(1),
    `remark`     TEXT,
    `created_at` BIGINT,
    `updated_at` BIGINT,
    `deleted_at` BIGINT,
    KEY `idx_gao_user_user` (`user_id`),
    KEY `idx_gao_user_store` (`store_id`)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE `gao_event_record` (
    `id`                    VARCHAR(36) NOT NULL PRIMARY KEY,
    `customer_id`           VARCHAR(36) NOT NULL,
    `store_id`              VARCHAR(36) NOT NULL,
    `event_id`              VARCHAR(36) NOT NULL,
    `operator_user_id`      VARCHAR(36),
    `point_value`           BIGINT,
    `earned_point_value`    BIGINT,
    `number_value`          BIGINT,
    `remark`                TEXT,
    `registered_at`         BIGINT,
    `registered_date_value` INT,
    `business_day_no`       BIGINT,
    `created_at`            BIGINT,
    `updated_at`            BIGINT,
    `deleted_at`            BIGINT,
    KEY `idx_gao_event_record_date` (`store_id`, `registered_date_value`),
    KEY `idx_gao_event_record_customer` (`store_id`, `customer_id`, `event_id`, `registered_at`),
    KEY `idx_gao_event_record_event` (`event_id`)
) DEFAULT CHARSET = utf8mb4;
