package com.quameria.spring.bean;

/**
 * SQL 逻辑
 */
public enum Logic {

    /**
     * 多条件相同值时
     */
    AND,

    /**
     * 多条件相同值时
     */
    OR
}
