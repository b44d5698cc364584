package com.quameria.api.modules.common.entity;

import com.quameria.spring.annotation.table.Transient;
import com.quameria.spring.entity.UUIDEntity;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 通知
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class Notify extends UUIDEntity {

    /**
     * 业务类型
     */
    private String bizType;

    /**
     * 业务关联用户类型
     */
    private String bizRemindedType;

    /**
     * 业务关联用户 ID
     */
    private String bizRemindedId;

    /**
     * 参数
     */
    private String args;

    /**
     * 创建者 ID
     */
    private String createdBy;

    // --- Transient ---

    /**
     * 通知项
     */
    @Transient
    protected List<NotifyDetail> detailList;
}
