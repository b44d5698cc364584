package com.quameria.api.modules.gao.vo;

import java.util.List;

import lombok.Data;

/**
 * Chart request for one store, covering beginAt to endAt in milliseconds.
 */
@Data
public class GaoStoreChartReq {

    /**
     * 门店 ID
     */
    private String storeId;

    /**
     * 起始时间，毫秒时间戳
     */
    private Long beginAt;

    /**
     * 结束时间，毫秒时间戳
     */
    private Long endAt;

    /**
     * 事件 ID 列表
     */
    private List<String> eventIdList;
}
