/*
 * Carries one UPS history sample as a Lombok data object with generated accessors, equals and
 * hashCode.
 */
package com.quameria.api.modules.system.vo.ups;

import lombok.Data;

/**
 * UPS 历史采样点视图
 */
@Data
public class UpsHistoryPointView {

    /**
     * Primitive fields default to 0 or false, while the boxed readings stay null until set.
     */
    private long at;
    private Long upsTime;
    private String workMode;
    private Double inputVoltage;
    private Double inputFrequency;
    private Double outputVoltage;
    private Double outputFrequency;
    private Integer outputLoadPercent;
    private Double batteryVoltage;
    private Integer batteryCapacity;
    private Integer batteryRemainTime;
    private Double temperature;
    private boolean bypassActive;
    private boolean shutdownActive;
    private boolean outputOn;
}
