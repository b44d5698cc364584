-- TimiMusicRC middleware settings: TCP port for players, WebSocket port and URI for controllers
INSERT INTO `setting` (`id`, `biz_type`, `biz_id`, `code`, `value`, `value_type`, `description`, `is_private`, `created_at`)
VALUES ('6b2d4f6a-8c3e-4f70-9b1c-2d3e4f5a0601', 'MUSIC', '00000000-0000-0000-0000-000000000000', 'ENABLE', 'true', 'BOOLEAN', '启用音乐中转服务', 1, 0),
       ('6b2d4f6a-8c3e-4f70-9b1c-2d3e4f5a0602', 'MUSIC', '00000000-0000-0000-0000-000000000000', 'PLAYER_PORT', '18601', 'NUMBER', '播放器 TCP 端口', 1, 0),
       ('6b2d4f6a-8c3e-4f70-9b1c-2d3e4f5a0603', 'MUSIC', '00000000-0000-0000-0000-000000000000', 'PLAYER_IP', '127.0.0.1', 'STRING', '播放器服务地址（仅记录）', 1, 0),
       ('6b2d4f6a-8c3e-4f70-9b1c-2d3e4f5a0604', 'MUSIC', '00000000-0000-0000-0000-000000000000', 'CONTROLLER_PORT', '18602', 'NUMBER', '控制器 WebSocket 端口', 1, 0),
       ('6b2d4f6a-8c3e-4f70-9b1c-2d3e4f5a0605', 'MUSIC', '00000000-0000-0000-0000-000000000000', 'CONTROLLER_IP', '127.0.0.1', 'STRING', '控制器服务地址（仅记录）', 1, 0),
       ('6b2d4f6a-8c3e-4f70-9b1c-2d3e4f5a0606', 'MUSIC', '00000000-0000-0000-0000-000000000000', 'CONTROLLER_URI', '/music/controller', 'STRING', '控制器 WebSocket URI', 1, 0),
       ('6b2d4f6a-8c3e-4f70-9b1c-2d3e4f5a0607', 'MUSIC', '00000000-0000-0000-0000-000000000000', 'MAX_FRAME_LENGTH', '65536', 'NUMBER', '最大帧长度（字节）', 1, 0);
