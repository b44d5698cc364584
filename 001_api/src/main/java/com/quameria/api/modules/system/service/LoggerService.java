/*
 * Declares the log-record service on top of the generic get, page, create and destroy services
 * keyed by String ids. The info, warning and error helpers each delegate to the five-argument
 * create with the matching level. Their short forms pass null for content and result, so an
 * implementation of create only has to handle those nulls. createSync is declared separately from
 * create and takes a whole Logger.
 */
package com.quameria.api.modules.system.service;

import com.quameria.api.modules.system.entity.Logger;
import com.quameria.spring.service.CreatableService;
import com.quameria.spring.service.DestroyableService;
import com.quameria.spring.service.GettableService;
import com.quameria.spring.service.PageableService;

/**
 * 日志
 */
public interface LoggerService extends GettableService<Logger, String>, PageableService<Logger>, CreatableService<Logger>, DestroyableService<String> {

    void createSync(Logger logger);

    void create(Logger.Module module, Logger.Level level, String operation, String content, String result);

    default void info(Logger.Module module, String operation) {
        // create receives null for both content and result here, as in the other two-argument
        // helpers.
        create(module, Logger.Level.INFO, operation, null, null);
    }

    default void info(Logger.Module module, String operation, String content, String result) {
        create(module, Logger.Level.INFO, operation, content, result);
    }

    default void warning(Logger.Module module, String operation) {
        create(module, Logger.Level.WARN, operation, null, null);
    }

    default void warning(Logger.Module module, String operation, String content, String result) {
        create(module, Logger.Level.WARN, operation, content, result);
    }

    default void error(Logger.Module module, String operation) {
        create(module, Logger.Level.ERROR, operation, null, null);
    }

    default void error(Logger.Module module, String operation, String content, String result) {
        create(module, Logger.Level.ERROR, operation, content, result);
    }
}
