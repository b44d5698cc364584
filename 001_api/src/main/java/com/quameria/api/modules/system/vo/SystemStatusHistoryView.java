/*
 * Response body for a time range of status samples, carrying the server clock, sampling interval
 * and range bounds.
 */
package com.quameria.api.modules.system.vo;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class SystemStatusHistoryView {

    private long serverTime;
    private int sampleRateMs;
    private long from;
    private long to;

    /**
     * Starts as an empty list, so a range with no samples serializes as empty.
     */
    private List<SystemStatusDataView.Point> points = new ArrayList<>();
}
