CREATE TABLE IF NOT EXISTS journal (
    id VARCHAR(36) NOT NULL PRIMARY KEY,
    title VARCHAR(255) NULL,
    content LONGTEXT NULL,
    created_at BIGINT NULL,
    updated_at BIGINT NULL,
    deleted_at BIGINT NULL
);

CREATE TABLE IF NOT EXISTS travel (
    id VARCHAR(36) NOT NULL PRIMARY KEY,
    title VARCHAR(255) NULL,
    content LONGTEXT NULL,
    status VARCHAR(32) NULL,
    created_at BIGINT NULL,
    updated_at BIGINT NULL,
    deleted_at BIGINT NULL
);

CREATE TABLE IF NOT EXISTS travel_location (
    id VARCHAR(36) NOT NULL PRIMARY KEY,
    travel_id VARCHAR(36) NULL,
    name VARCHAR(255) NULL,
    created_at BIGINT NULL,
    updated_at BIGINT NULL,
    deleted_at BIGINT NULL,
    KEY idx_travel_location_travel_id (travel_id)
);

CREATE TABLE IF NOT EXISTS lyric (
    id VARCHAR(36) NOT NULL PRIMARY KEY,
    song VARCHAR(255) NULL,
    singer VARCHAR(255) NULL,
    content LONGTEXT NULL,
    citations BIGINT NULL,
    updated_by BIGINT NULL,
    created_at BIGINT NULL,
    updated_at BIGINT NULL,
    deleted_at BIGINT NULL
);

CREATE TABLE IF NOT EXISTS lyric_correct (
    id VARCHAR(36) NOT NULL PRIMARY KEY,
    lyric_id VARCHAR(36) NULL,
    song VARCHAR(255) NULL,
    singer VARCHAR(255) NULL,
    content LONGTEXT NULL,
    request_by VARCHAR(36) NULL,
    request_ip VARCHAR(64) NULL,
    cancel_at BIGINT NULL,
    approval_at BIGINT NULL,
    reject_at BIGINT NULL,
    reject_reason VARCHAR(1024) NULL,
    created_at BIGINT NULL,
    updated_at BIGINT NULL,
    deleted_at BIGINT NULL
);

-- Journal system settings: the memo text, and the access keys (comma separated; a key starting with "i" may write)
INSERT INTO `setting` (`id`, `biz_type`, `biz_id`, `code`, `value`, `value_type`, `description`, `is_private`, `created_at`)
VALUES ('9a1c3e5f-7b2d-4e6f-8a0b-1c2d3e4f0901', 'JOURNAL', '00000000-0000-0000-0000-000000000000', 'MEMO', '', 'STRING',
        '备忘录', 1, 0),
       ('9a1c3e5f-7b2d-4e6f-8a0b-1c2d3e4f0902', 'JOURNAL', '00000000-0000-0000-0000-000000000000', 'KEYS',
        'ijournal-write-key,journal-read-key', 'STRING', '日记 API 访问密钥，逗号分隔，以 i 开头的可写', 1, 0);
