/*
 * Logs one request line and one response line for each method marked with @AOPLog, linking the two
 * with a per-request ID. doBefore creates the ID, stores it as both a session attribute and a
 * request attribute, and logs the client IP and URI. doAfterReturning reads the ID back from the
 * request attribute and logs a short summary of the returned value, chosen by its type. The
 * response line depends on doBefore having run earlier on the same request, and it is written only
 * when the method returns normally.
 */
package com.quameria.spring.annotation;

import com.quameria.java.TimiJava;
import com.quameria.spring.TimiSpring;
import com.quameria.spring.bean.PageResult;
import com.quameria.spring.entity.IDEntity;
import com.quameria.utils.Text;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 日志 AOP 切面，用于简单日志记录过程跟踪
 *
 * @see AOPLog
 */
@Aspect
@Component
public class AOPLogInterceptor {

    /**
     * 对应 {@code TimiSpring#setSessionAttr} 参数
     */
    public static final String REQUEST_ID = "TIMI_SPRING_REQUEST_ID";

    private static final Logger log = LoggerFactory.getLogger(AOPLogInterceptor.class);

    @Pointcut("@annotation(com.quameria.spring.annotation.AOPLog)")
    public void logPointCut() {
    }

    @Before("logPointCut()")
    public void doBefore(JoinPoint jp) {
        String id = Text.tempUUID();
        // The ID is kept in both places, but the response log reads only the request attribute.
        TimiSpring.setSessionAttr(REQUEST_ID, id);
        TimiSpring.getRequest().setAttribute(REQUEST_ID, id);
        log.info("ID: {} Request  -> IP: {}, URI: {}", id, TimiSpring.getRequestIP(), TimiSpring.getRequest().getRequestURI());
    }

    @AfterReturning(returning = "response", pointcut = "logPointCut()")
    public void doAfterReturning(Object response) throws Throwable {
        String msg = "ID: {} Response <- Return.";
        // Cases are tried top to bottom, so a value that is an IDEntity is logged by its ID even
        // if it also matches a later case.
        switch (response) {
            case IDEntity<?> r -> msg += r.getClass().getSimpleName() + "." + r.getId();
            case PageResult<?> r -> {
                if (r.getList().isEmpty()) {
                    msg += "PageResult<?> Empty";
                } else if (r.getList().getFirst() == null) {
                    msg += "PageResult<?>." + r.getList().size();
                } else {
                    // For example, a page of 3 User objects appends "PageResult<User>[3]".
                    msg += "PageResult<%s>[%s]".formatted(r.getList().getFirst().getClass().getSimpleName(), r.getList().size());
                }
            }
            case String r -> {
                // A string of 10 chars is appended whole; one of 100 chars is cut to its first 64
                // plus "..".
                if (r.length() < 64) {
                    msg += r;
                } else {
                    msg += r.substring(0, 64) + "..";
                }
                // Line breaks are stripped from the whole message after truncation, so the
                // response log entry stays on a single line.
                msg = msg.replaceAll("[\\r\\n]+", "");
            }
            case Boolean r -> msg += r;
            // The value is shown as a double, so an Integer 5 appends "Integer.[5.0]".
            case Number r -> msg += response.getClass().getSimpleName() + ".[" + r.doubleValue() + "]";
            // Null and any type not matched above land here; the class name is used only when
            // TimiJava.isNotEmpty accepts the value.
            case null, default -> {
                if (TimiJava.isNotEmpty(response)) {
                    msg += response.getClass().getSimpleName();
                } else {
                    msg += "NULL";
                }
            }
        }
        log.info(msg, TimiSpring.getRequest().getAttribute(REQUEST_ID));
    }

    @Around("logPointCut()")
    public Object doAround(ProceedingJoinPoint pjp) throws Throwable {
        // Only proceeds and returns the result, leaving arguments and return value unchanged.
        return pjp.proceed();
    }

}
