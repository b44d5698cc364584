package com.quameria.spring.annotation.table;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 忽略字段
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Transient {
}
