package com.quameria.spring.service;

/**
 * 可 Create 的 Service
 *
 * @param <T> 实体
 */
public interface CreatableService<T> {

    /**
     * 创建实体
     *
     * @param t 实体
     */
    void create(T t);
}
