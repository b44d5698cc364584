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
