/*
 * GAO store record with code, name, contact details, sort order and a flag for automatic
 * closed-day calculation; its status decides whether the store is usable.
 */
package com.quameria.api.modules.gao.entity;

import com.quameria.spring.entity.UUIDEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * GAO 门店
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class GaoStore extends UUIDEntity {

    /** 门店编码 */
    private String code;
    /** 门店名称 */
    private String name;
    /** 状态 */
    private Status status;
    /** 电话 */
    private String telephone;
    /** 地址 */
    private String address;
    /** 备注 */
    private String remark;
    /** 自动计算休息日 */
    private Boolean autoClosedDay;
    /** 排序 */
    private Integer sort;

    /** 是否可用 */
    public boolean isActivated() {
        // A null status counts as not activated, as do INACTIVE and DELETED.
        return status == Status.ACTIVE;
    }

    public enum Status {

        /** 启用 */
        ACTIVE,

        /** 停用 */
        INACTIVE,

        /** 已删除 */
        DELETED
    }
}
