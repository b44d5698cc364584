/*
 * Describes an event type set up for a store: its display color and name, whether a numeric value
 * and a photo are required, a repetition limit, a begin/end window and a sort position. Lombok
 * generates accessors and an equality that includes the inherited UUID entity fields. roleCodeList
 * is marked Transient, so it is kept out of the table mapping and is carried only in memory.
 */
package com.quameria.api.modules.gao.entity;

import com.quameria.spring.annotation.table.Transient;
import com.quameria.spring.entity.UUIDEntity;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Gao 事件实体
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class GaoEvent extends UUIDEntity {

    private String color;

    private String name;

    private String storeId;

    private String description;

    /**
     * NONE means the event records no value; NUMBER means a numeric value, measured in valueUnit.
     */
    private ValueType valueType;

    private ValueUnit valueUnit;

    private Boolean requireValue;

    private Status status;

    private Boolean requirePhoto;

    private LimitType limitType;

    /**
     * Read together with limitType, which selects how this number is applied.
     */
    private Integer limitValue;

    private Long beginAt;

    private Long endAt;

    private Integer sort;

    /** 角色码列表 */
    @Transient
    private List<String> roleCodeList;

    public enum Status {

        /**
         * 草稿
         */
        DRAFT,

        /**
         * 启用
         */
        ACTIVE,

        /**
         * 禁用
         */
        INACTIVE,

        /**
         * 已删除
         */
        DELETED
    }

    public enum ValueType {

        /**
         * 无属性
         */
        NONE,

        /**
         * 数字
         */
        NUMBER
    }

    public enum ValueUnit {

        /**
         * 分
         */
        CENT,

        /**
         * 个
         */
        COUNT
    }

    /**
     * Each limit type carries a minimum, exposed through the Lombok getter: NONE holds null and
     * each of the other six constants holds 1.
     */
    @Getter
    @AllArgsConstructor
    public enum LimitType {

        /**
         * 无限制
         */
        NONE(null),

        /**
         * 一日两次 - 当日 12:00 前、后
         */
        DAILY_HALF_DAY(1L),

        /**
         * 一天一次 - 自然日
         */
        NATURAL_DAY(1L),

        /**
         * 间隔 N 小时
         */
        INTERVAL_HOUR(1L),

        /**
         * 一月一次 - 自然月
         */
        NATURAL_MONTH(1L),

        /**
         * 总次数
         */
        TOTAL_LIMIT(1L),

        /**
         * 每个客户总次数
         */
        CUSTOMER_TOTAL_LIMIT(1L);

        /**
         * Because of the AllArgsConstructor, each constant's argument in parentheses lands in this
         * field.
         */
        final Long min;
    }
}
