package com.quameria.api.modules.gao.vo;

import lombok.Data;

/**
 * 顾客新增与累计折线图查询参数
 */
@Data
public class GaoCustomerTrendStateReq {

    /** 店铺 ID */
    private String storeId;

    /** 顾客创建开始时间，毫秒时间戳，可空 */
    private Long beginCreatedAt;

    /** 顾客创建结束时间，毫秒时间戳，可空 */
    private Long endCreatedAt;
}
