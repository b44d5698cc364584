package com.quameria.api.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 设置启用
 *
 * @see EnableSettingInterceptor
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface EnableSetting {

    /**
     * 逻辑判断
     */
    Logic logic() default Logic.AND;

    /**
     * 未启用返回消息
     */
    String message() default "service.offline";

    /**
     * AND passes only if every checked setting is enabled; OR passes if at least one is.
     */
    enum Logic {
        AND, OR
    }
}
