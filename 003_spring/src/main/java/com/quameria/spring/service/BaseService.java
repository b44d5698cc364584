package com.quameria.spring.service;

/**
 * 基础业务
 *
 * @param <T> 实体
 * @param <P> ID 类型
 */
public interface BaseService<T, P> extends
        PageableService<T>,
        CreatableService<T>,
        GettableService<T, P>,
        UpdatableService<T>,
        DeletableService<P>,
        DestroyableService<P> {
}
