package com.quameria.spring.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 多语言字段标记
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface MultilingualField {

    /**
     * 语言键, 如 msg.order
     */
    String value();

    /**
     * 参数映射, 用于描述字段细节
     */
    String argMap() default "";
}
