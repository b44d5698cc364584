/*
 * Bundles a time range, sample rate and UPS sample points as a Lombok data object.
 */
package com.quameria.api.modules.system.vo.ups;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * UPS 历史曲线视图
 */
@Data
public class UpsHistoryView {

    private long serverTime;
    private long sampleRateMs;
    private long from;
    private long to;
    /**
     * Starts as an empty list, not null.
     */
    private List<UpsHistoryPointView> points = new ArrayList<>();
}
