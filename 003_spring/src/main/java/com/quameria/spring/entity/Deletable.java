package com.quameria.spring.entity;

import com.quameria.utils.Time;

/**
 * 可删除
 */
public interface Deletable {

    /**
     * 获取删除时间
     *
     * @return 删除时间
     */
    Long getDeletedAt();

    /**
     * 设置删除时间
     *
     * @param deletedAt 删除时间
     */
    void setDeletedAt(Long deletedAt);

    /**
     * 是否已逻辑删除
     *
     * @return true 为删除时间已过
     */
    default boolean isDeleted() {
        // A future deletedAt reads as not yet deleted; null never counts as deleted.
        return getDeletedAt() != null && getDeletedAt() < Time.now();
    }
}
