/*
 * Customer record of a GAO store, with profile fields, the customer who introduced it and the user
 * who created it. Birthdate is text with a separate calendar flag, and age is its own field rather
 * than computed here. The @Transient fields hold the introducer, creator, attachments, invite
 * count and event records, filled in by service code such as the export.
 */
package com.quameria.api.modules.gao.entity;

import com.quameria.api.modules.common.entity.Attachment;
import com.quameria.api.modules.user.bean.Gender;
import com.quameria.api.modules.user.entity.User;
import com.quameria.spring.annotation.table.Transient;
import com.quameria.spring.entity.UUIDEntity;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * GAO 顾客
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class GaoCustomer extends UUIDEntity {

    /** 门店 ID */
    private String storeId;
    /** 顾客编号 */
    private String code;
    /** 姓名 */
    private String name;
    /** 性别 */
    private Gender gender;
    /** 出生日期，yyyy-MM-dd */
    private String birthdate;
    /** 出生日期历法 */
    private BirthdateCalendar birthdateCalendar;
    /** 年龄 */
    private Integer age;
    /** 电话 */
    private String telephone;
    /** 地址 */
    private String address;
    /** 病症 */
    private String disease;
    /** 备注 */
    private String remark;
    /** 邀请人顾客 ID */
    private String introducerCustomerId;
    /** 创建人用户 ID */
    private String creatorUserId;

    /** 邀请人顾客 */
    @Transient
    private GaoCustomer introducerCustomer;
    /** 创建人 */
    @Transient
    private User creatorUser;
    /** 附件 */
    @Transient
    private List<Attachment> attachmentList;
    /** 邀请顾客数 */
    @Transient
    private Long invitedCount;
    /** 登记事件记录 */
    @Transient
    private List<GaoEventRecord> eventRecordList;

    /**
     * Says whether birthdate is a solar or a lunar date; the string keeps the same format either
     * way.
     */
    public enum BirthdateCalendar {

        /** 公历 */
        SOLAR,

        /** 农历 */
        LUNAR
    }
}
