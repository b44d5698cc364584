package com.quameria.spring.service;

/**
 * 可 get 的 Service
 *
 * @param <T> 实体
 * @param <P> ID 类型
 */
public interface GettableService<T, P> {

    /**
     * 实体详情
     *
     * @param id ID
     * @return 实体
     */
    T get(P id);
}
