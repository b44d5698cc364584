package com.quameria.spring.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.stereotype.Component;

/**
 * 标识当前接口将进行接口速率限制
 *
 * @see RequestRateLimitAbstractInterceptor
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Component
public @interface RequestRateLimit {

    /**
     * 允许的速率
     *
     * @return 次数
     */
    int value() default 10;

    /**
     * 限制时长
     *
     * @return 秒数
     */
    int inSeconds() default 10;

}
