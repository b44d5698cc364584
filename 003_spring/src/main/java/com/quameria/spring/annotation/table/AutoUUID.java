package com.quameria.spring.annotation.table;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 声明是自动生成的 UUID
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface AutoUUID {

    /**
     * 是否大写
     *
     * @return 是否大写
     */
    boolean upper() default false;
}
