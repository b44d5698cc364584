/*
 * Declares terminal sessions keyed by a uuid string: create returns the id, exec takes a command
 * and a callback that receives strings, and close ends a session.
 */
package com.quameria.api.modules.system.service;

import com.quameria.api.modules.system.bean.TerminalPipe;
import com.quameria.api.modules.system.vo.terminal.ExecCommand;
import com.quameria.java.bean.CallbackArg;

import java.util.Map;

/**
 * 命令行终端服务
 */
public interface TerminalService {

    Map<String, TerminalPipe> listTerminalPipe();

    String create();

    boolean isAlive(String uuid);

    String pathFill(String path);

    void exec(ExecCommand execCommand, CallbackArg<String> callbackArg);

    void close(String uuid);
}
