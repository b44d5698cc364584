package com.quameria.api.modules.gao.vo;

import java.util.List;

import lombok.Data;

/**
 * 顾客报表查询参数
 */
@Data
public class GaoCustomerChartReq {

    /** 店铺 ID */
    private String storeId;

    /** 顾客 ID */
    private String customerId;

    /** 开始时间，毫秒时间戳，可空 */
    private Long beginAt;

    /** 结束时间，毫秒时间戳，可空 */
    private Long endAt;

    /** 迷你图事件 ID 列表 */
    private List<String> eventIdList;
}
