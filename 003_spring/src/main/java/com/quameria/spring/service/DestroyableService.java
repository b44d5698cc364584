package com.quameria.spring.service;

/**
 * 可 Destroy 的 Service
 *
 * @param <P> ID 类型
 */
public interface DestroyableService<P> {

    /**
     * 销毁实体
     *
     * @param id ID
     */
    void destroy(P id);
}
