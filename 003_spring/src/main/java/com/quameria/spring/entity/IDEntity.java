package com.quameria.spring.entity;

/**
 * 实体类 ID 接口
 */
public interface IDEntity<T> {

    /**
     * 获取 ID
     *
     * @return ID
     */
    T getId();

    /**
     * 设置 ID
     *
     * @param id ID
     */
    void setId(T id);
}
