package com.quameria.api.modules.gao.vo;

import com.quameria.api.modules.gao.entity.GaoCustomer;

import lombok.Data;

/**
 * 顾客累计事件天数排名
 */
@Data
public class GaoCustomerEventRankView {

    /** 排名 */
    private Integer rank;

    /** 顾客 ID */
    private String customerId;

    /** 顾客 */
    private GaoCustomer customer;

    /** 累计事件天数 */
    private Long totalEventDays;

    /** 累计事件次数 */
    private Long totalEventCount;

    /** 最近持续天数 */
    private Long recentContinuousEventDays;

    /** 金钱事件总数 */
    private Long totalNumberValue;

    /** 最近登记时间，毫秒时间戳 */
    private Long latestRegisteredAt;
}
