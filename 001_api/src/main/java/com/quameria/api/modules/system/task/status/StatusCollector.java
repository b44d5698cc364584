/*
 * initialize is optional and does nothing by default; collect must be implemented.
 */
package com.quameria.api.modules.system.task.status;

public interface StatusCollector {

    default void initialize(StatusCollectContext ctx) {
    }

    void collect(StatusCollectContext ctx);
}
