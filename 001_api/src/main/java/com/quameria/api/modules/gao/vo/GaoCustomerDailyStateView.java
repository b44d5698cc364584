package com.quameria.api.modules.gao.vo;

import lombok.Data;

/**
 * 顾客每日新增和累计数量
 */
@Data
public class GaoCustomerDailyStateView {

    /** 日期整数，例如 20260507 */
    private Integer dateValue;

    /** 新增顾客数 */
    private Long newCustomerCount;

    /** 累计顾客数 */
    private Long totalCustomerCount;
}
