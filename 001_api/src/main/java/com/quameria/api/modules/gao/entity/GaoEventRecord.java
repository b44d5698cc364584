/*
 * Describes one logged event for a customer at a store. It holds ID references to the customer,
 * store, event type and operator, snapshots of the point and number values, a remark, and the
 * registration timestamp, day value and business day number. The fields marked Transient carry the
 * referenced customer, event, operator user, attachments and a customer ID list as objects
 * alongside those IDs.
 */
package com.quameria.api.modules.gao.entity;

import com.quameria.api.modules.common.entity.Attachment;
import com.quameria.api.modules.user.entity.User;
import com.quameria.spring.annotation.table.Transient;
import com.quameria.spring.entity.UUIDEntity;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Lombok generates the accessors, and with callSuper, equals and hashCode also compare the fields
 * inherited from UUIDEntity.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class GaoEventRecord extends UUIDEntity {

    /** 附件类型 */
    public enum AttachType {

        /**
         * PHOTO is the sole constant, so every AttachType value is PHOTO.
         */
        PHOTO
    }

    /** 顾客 ID */
    private String customerId;
    /** 店铺 ID */
    private String storeId;
    /** 事件类型 ID */
    private String eventId;
    /** 录入人 ID */
    private String operatorUserId;
    /** 积分数值快照 */
    private Long pointValue;
    /** 实际发生的积分数值快照 */
    private Long earnedPointValue;
    /** 数值快照 */
    private Long numberValue;
    /** 备注 */
    private String remark;
    /** 实际登记时间戳 */
    private Long registeredAt;
    /** 实际登记自然日 */
    private Integer registeredDateValue;
    /** 所属营业日编号 */
    private Long businessDayNo;

    /** 顾客 */
    @Transient
    private GaoCustomer customer;
    /** 事件类型 */
    @Transient
    private GaoEvent event;
    /** 录入人 */
    @Transient
    private User operator;
    /** 附件 */
    @Transient
    private List<Attachment> attachmentList;
    /** 顾客 ID 列表 */
    @Transient
    private List<String> customerIdList;
}
