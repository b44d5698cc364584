package com.quameria.spring.annotation.table;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 逻辑删除时间戳字段
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DeleteColumn {

    /**
     * 字段类型
     */
    Type value() default Type.UNIX;

    /**
     * 字段类型
     */
    enum Type {

        /**
         * Unix 时间戳
         */
        UNIX,

        /**
         * SQL Date 类型
         */
        DATE,

        /**
         * SQL DateTime 类型
         */
        DATE_TIME
    }
}
