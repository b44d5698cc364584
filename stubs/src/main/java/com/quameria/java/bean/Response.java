// Stands in for the maker's com.quameria.java.bean.Response: the JSON envelope {code, message, messageCode, messageArgs, data}.
package com.quameria.java.bean;

import com.fasterxml.jackson.annotation.JsonView;

import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Every field is in every JSON view, so a controller's view never drops the envelope.
 */
@Data
@NoArgsConstructor
public class Response<T> {

    @JsonView(Object.class)
    private int code;
    @JsonView(Object.class)
    private String message;
    @JsonView(Object.class)
    private String messageCode;
    @JsonView(Object.class)
    private Map<String, Object> messageArgs;
    @JsonView(Object.class)
    private T data;

    public Response(ResultCode code) {
        this(code, null);
    }

    public Response(ResultCode code, T data) {
        this.code = code.getCode();
        this.message = code.toString();
        this.data = data;
    }

    public Response<T> messageCode(String messageCode, Map<String, Object> messageArgs) {
        this.messageCode = messageCode;
        this.messageArgs = messageArgs;
        return this;
    }
}
