package com.quameria.api.modules.system.bean;

/**
 * 命令行终端管道（TerminalService 按会话 UUID 管理）
 */
public class TerminalPipe {
}
