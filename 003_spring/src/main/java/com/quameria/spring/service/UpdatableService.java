package com.quameria.spring.service;

/**
 * 可 Update 的 Service
 *
 * @param <T> 实体
 */
public interface UpdatableService<T> {

    /**
     * 更新实体
     *
     * @param t 实体
     */
    void update(T t);
}
