/*
 * Logback filter that denies INFO events from loggers whose names start with "org.jaudiotagger",
 * and events of any level whose raw message contains "COM exception" or "Reflect exception"; every
 * other event is accepted.
 */
package com.quameria.api.modules.system.util;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.spi.FilterReply;

/**
 * 日志过滤器
 * <p>
 * 主要剔除一些没必要的 INFO 日志
 *
 */
public class LoggerFilter extends Filter<ILoggingEvent> {

    @Override
    public FilterReply decide(ILoggingEvent event) {
        if (event.getLevel() == Level.INFO && event.getLoggerName().startsWith("org.jaudiotagger")) {
            return FilterReply.DENY;
        }
        // getMessage is the unformatted message pattern, so text that arrives only through
        // arguments is not matched.
        if (event.getMessage() != null && (
                event.getMessage().contains("COM exception") ||
                event.getMessage().contains("Reflect exception")
            )) {
            return FilterReply.DENY;
        }
        return FilterReply.ACCEPT;
    }
}
