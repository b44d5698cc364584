-- Mirrors synced by MirrorSyncTask: `bean` is the name of the Spring bean that syncs the row,
-- `period` the minutes between two syncs, `data` the JSON the sync writes.
CREATE TABLE IF NOT EXISTS `mirror` (
    `id`           VARCHAR(36)  NOT NULL PRIMARY KEY,
    `bean`         VARCHAR(64)  NOT NULL,
    `name`         VARCHAR(64)  NOT NULL,
    `data`         LONGTEXT     NULL,
    `period`       INT          NOT NULL DEFAULT 1440,
    `last_sync_at` BIGINT       NULL,
    `is_enable`    TINYINT(1)   NOT NULL DEFAULT 1,
    `created_at`   BIGINT       NULL,
    `updated_at`   BIGINT       NULL,
    `deleted_at`   BIGINT       NULL,
    UNIQUE KEY `uk_mirror_name` (`name`)
);

INSERT INTO `mirror` (`id`, `bean`, `name`, `period`, `is_enable`, `created_at`) VALUES
    (UUID(), 'openJDKGithubMirror', 'openjdk-github', 1440, 1, FLOOR(UNIX_TIMESTAMP(NOW(3)) * 1000)),
    (UUID(), 'openJDKTunaMirror', 'openjdk-tuna', 1440, 1, FLOOR(UNIX_TIMESTAMP(NOW(3)) * 1000)),
    (UUID(), 'openJDKMirror', 'openjdk', 1440, 1, FLOOR(UNIX_TIMESTAMP(NOW(3)) * 1000)),
    (UUID(), 'fabricAPIMirror', 'fabric-api', 1440, 1, FLOOR(UNIX_TIMESTAMP(NOW(3)) * 1000));
