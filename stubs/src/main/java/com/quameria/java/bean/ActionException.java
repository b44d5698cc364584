// Stands in for the maker's com.quameria.java.bean.ActionException: the unchecked business error with a result code and message code.
package com.quameria.java.bean;

import com.quameria.java.TimiJava;

import java.util.Map;

public class ActionException extends RuntimeException {

    private final ResultCode code;
    private final String messageCode;
    protected Map<String, Object> messageArgs;

    public ActionException(ResultCode code) {
        this(code, null, null);
    }

    public ActionException(ResultCode code, String messageCode) {
        this(code, messageCode, null);
    }

    public ActionException(ResultCode code, String messageCode, Throwable cause) {
        super(messageCode == null ? String.valueOf(code) : messageCode, cause);
        this.code = code;
        this.messageCode = messageCode;
    }

    public ResultCode getCode() {
        return code;
    }

    public String getMessageCode() {
        return messageCode;
    }

    public Map<String, Object> getMessageArgs() {
        return messageArgs;
    }

    /** throws when value is null or empty */
    public static void required(Object value, String message) {
        if (TimiJava.isEmpty(value)) {
            throw new ActionException(ResultCode.ARG_MISS, message);
        }
    }

    public static void requiredTrue(boolean value, String message) {
        if (!value) {
            throw new ActionException(ResultCode.ARG_BAD, message);
        }
    }

    public static void requiredNull(Object value, String message) {
        if (value != null) {
            throw new ActionException(ResultCode.ARG_BAD, message);
        }
    }
}
