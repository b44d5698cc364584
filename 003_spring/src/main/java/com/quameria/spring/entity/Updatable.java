package com.quameria.spring.entity;

/**
 * 可更新
 */
public interface Updatable {

    /**
     * 获取更新时间
     *
     * @return 更新时间
     */
    Long getUpdatedAt();

    /**
     * 设置更新时间
     *
     * @param updatedAt 更新时间
     */
    void setUpdatedAt(Long updatedAt);
}
