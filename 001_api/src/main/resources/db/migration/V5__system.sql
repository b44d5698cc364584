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
