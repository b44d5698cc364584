// Stands in for the maker's com.quameria.java.bean.ActionError: a low-level error that carries a result code.
package com.quameria.java.bean;

import java.util.Map;

import lombok.Getter;

@Getter
public class ActionError extends Error {

    private final ResultCode code;
    private final String messageCode;
    private final Map<String, Object> messageArgs;

    public ActionError(ResultCode code, String messageCode, Map<String, Object> messageArgs) {
        super(messageCode);
        this.code = code;
        this.messageCode = messageCode;
        this.messageArgs = messageArgs;
    }
}
