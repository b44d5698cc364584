package com.quameria.spring.entity;

/**
 * 可创建
 */
public interface Creatable {

    /**
     * 获取创建时间
     *
     * @return 创建时间
     */
    Long getCreatedAt();

    /**
     * 设置创建时间
     *
     * @param createdAt 创建时间
     */
    void setCreatedAt(Long createdAt);
}
