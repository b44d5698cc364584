/*
 * Operation-log entity that ties a module, an optional severity and a required operation label to
 * free text, a result, the exception, the user and the client IP. The JSON views split the output:
 * every field except exception and ip is in the Public view, while those two appear only under the
 * Admin view.
 */
package com.quameria.api.modules.system.entity;

import com.fasterxml.jackson.annotation.JsonView;
import com.quameria.spring.entity.UUIDEntity;
import com.quameria.spring.util.ResponseView;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * 操作日志
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class Logger extends UUIDEntity {

    @JsonView(ResponseView.Public.class)
    protected String userId;

    @NotNull
    @JsonView(ResponseView.Public.class)
    protected Module module;

    @JsonView(ResponseView.Public.class)
    protected Level level;

    @NotBlank
    @JsonView(ResponseView.Public.class)
    protected String operation;

    @JsonView(ResponseView.Public.class)
    protected String content;

    @JsonView(ResponseView.Public.class)
    protected String result;

    @JsonView(ResponseView.Admin.class)
    protected String exception;

    @JsonView(ResponseView.Admin.class)
    protected String ip;

    /**
     * Level stays null with this constructor, because no default level is set.
     */
    public Logger(Module module, String operation) {
        this.module = module;
        this.operation = operation;
    }

    /**
     * Delegates to the two-argument constructor first, so module and operation are set before
     * level.
     */
    public Logger(Module module, Level level, String operation) {
        this(module, operation);
        this.level = level;
    }

    /**
     * Shortcut for the most common case, the same as new Logger(module, Level.INFO, operation).
     */
    public static Logger info(Module module, String operation) {
        return new Logger(module, Level.INFO, operation);
    }

    public enum Module {
        SYSTEM, COMMON, USER, GAO
    }

    public enum Level {
        INFO, WARN, ERROR
    }
}
