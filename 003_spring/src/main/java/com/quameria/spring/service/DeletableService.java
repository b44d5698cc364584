package com.quameria.spring.service;

/**
 * 可 Delete 的 Service
 *
 * @param <P> ID 类型
 */
public interface DeletableService<P> {

    /**
     * 删除实体
     *
     * @param id ID
     */
    void delete(P id);
}
