package com.quameria.api.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 多语言注解
 * <p>
 * 标识此字段为一个有业务别名的多语言文本 key
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface MultilingualField {

    /**
     * 业务别名
     */
    String value();

    /**
     * 参数映射
     */
    String argMap() default "";
}
