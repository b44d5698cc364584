package com.quameria.api.modules.system.vo.ups;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * UPS 解析后的状态快照
 *
 * <p>这里同时保留采集时间和设备返回的 UPS 时钟</p>
 */
@Data
public class UpsStatusView {

    /**
     * 服务端采集时间
     */
    private long serverTime;

    /**
     * UPS 设备内部时钟
     */
    private Long upsTime;

    /**
     * 设备主机名称
     */
    private String hostName;

    /**
     * 供货厂商
     */
    private String customer;

    /**
     * 协议或软件版本
     */
    private String version;

    /**
     * 机身编号
     */
    private String deviceId;

    /**
     * 设备类型编码和机型型号
     */
    private String upsType;

    /**
     * ups 形态
     */
    private String morphological;

    /**
     * 电相配置
     */
    private String ioPhase;

    /**
     * 机器工作模式描述
     */
    private String workMode;

    /**
     * 市电输入电压
     */
    private Double inputVoltage;

    /**
     * 输入频率
     */
    private Double inputFrequency;

    /**
     * 输出电压
     */
    private Double outputVoltage;

    /**
     * 输出频率
     */
    private Double outputFrequency;

    /**
     * 输出负载百分比
     */
    private Integer outputLoadPercent;

    /**
     * 电池电压
     */
    private Double batteryVoltage;

    /**
     * 电池剩余电量百分比
     */
    private Integer batteryCapacity;

    /**
     * 预估剩余运行时间
     */
    private Integer batteryRemainTime;

    /**
     * 机器温度
     */
    private Double temperature;

    /**
     * 是否已经切换到旁路
     */
    private boolean bypassActive;

    /**
     * 是否已触发关机
     */
    private boolean shutdownActive;

    /**
     * 输出是否开启
     */
    private boolean outputOn;

    /**
     * 是否正在充电
     */
    private boolean charging;

    /**
     * 当前故障类型文本
     */
    private String faultType;

    /**
     * 当前故障大类文本
     */
    private String faultKind;

    /**
     * 当前开启的警告集合
     */
    private List<String> warnings = new ArrayList<>();
}
