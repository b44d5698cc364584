package com.quameria.api.modules.gao.vo;

import lombok.Data;

/**
 * 事件记录热力图数据
 */
@Data
public class GaoEventRecordCalendarView {

    /** 记录 ID */
    private String id;

    /** 顾客 ID */
    private String customerId;

    /** 顾客编号快照 */
    private String customerCode;

    /** 顾客姓名快照 */
    private String customerName;

    /** 事件 ID */
    private String eventId;

    /** 登记时间，毫秒时间戳 */
    private Long registeredAt;
}
