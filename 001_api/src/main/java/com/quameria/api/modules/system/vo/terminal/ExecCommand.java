/*
 * Lombok data object holding a terminal session id and command text.
 */
package com.quameria.api.modules.system.vo.terminal;

import lombok.Data;

@Data
public class ExecCommand {
    private String sessionId;
    private String command;
}
