package com.quameria.api.modules.system.bean;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import lombok.Data;

import org.springframework.stereotype.Component;

/**
 * UPS 状态内存仓库
 *
 * <p>保存最近一次采集结果与历史采样。
 */
@Data
@Component
public class UpsStatusStore {

    /** 最近一次采集快照；未采集为 null */
    private Snapshot current;

    /** 历史采样 */
    private final Deque<Point> history = new ArrayDeque<>();

    /**
     * Full state from one collection. Numeric readings are boxed, so a value the device did not
     * report stays null instead of reading as 0. The flags are primitives and default to false.
     * warnings starts as an empty list, so a new snapshot never holds a null list.
     */
    @Data
    public static class Snapshot {

        /** 本次采集时间戳 */
        private long updatedAt;

        /** 设备运行时长 */
        private Long upsTime;

        /** 主机名 */
        private String hostName;

        /** 客户信息 */
        private String customer;

        /** 软件版本 */
        private String version;

        /** 内部编号 */
        private String deviceId;

        /** UPS 类型 */
        private String upsType;

        /** 供电设备属性 */
        private String morphological;

        /** 供电相数 */
        private String ioPhase;

        /** 工作模式 */
        private String workMode;

        /** 输入电压 V */
        private Double inputVoltage;

        /** 输入频率 Hz */
        private Double inputFrequency;

        /** 输出电压 V */
        private Double outputVoltage;

        /** 输出频率 Hz */
        private Double outputFrequency;

        /** 输出负载 % */
        private Integer outputLoadPercent;

        /** 电池电压 V */
        private Double batteryVoltage;

        /** 电池电量 % */
        private Integer batteryCapacity;

        /** 预计剩余时间 */
        private Integer batteryRemainTime;

        /** 当前温度 */
        private Double temperature;

        /** 是否旁路供电 */
        private boolean bypassActive;

        /** 是否处于关机状态 */
        private boolean shutdownActive;

        /** 是否已输出 */
        private boolean outputOn;

        /** 是否充电 */
        private boolean charging;

        /** 故障类型描述 */
        private String faultType;

        /** 故障分类 */
        private String faultKind;

        /** 故障信息文本列表 */
        private List<String> warnings = new ArrayList<>();

    }

    @Data
    public static class Point {

        /** 采样时间戳 */
        private long at;

        /** 设备运行时长 */
        private Long upsTime;

        /** 工作模式 */
        private String workMode;

        /** 输入电压 V */
        private Double inputVoltage;

        /** 输入频率 Hz */
        private Double inputFrequency;

        /** 输出电压 V */
        private Double outputVoltage;

        /** 输出频率 Hz */
        private Double outputFrequency;

        /** 输出负载 % */
        private Integer outputLoadPercent;

        /** 电池电压 V */
        private Double batteryVoltage;

        /** 电池电量 % */
        private Integer batteryCapacity;

        /** 预计剩余时间 */
        private Integer batteryRemainTime;

        /** 当前温度 */
        private Double temperature;

        /** 是否旁路供电 */
        private boolean bypassActive;

        /** 是否处于关机状态 */
        private boolean shutdownActive;

        /** 是否已输出 */
        private boolean outputOn;

    }
}
