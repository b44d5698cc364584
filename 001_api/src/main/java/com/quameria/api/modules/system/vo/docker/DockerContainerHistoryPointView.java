/*
 * One sampled moment of a single container's resource usage.
 */
package com.quameria.api.modules.system.vo.docker;

import lombok.Data;

@Data
public class DockerContainerHistoryPointView {

    private long at;
    /**
     * Wrapper types let a metric missing from a sample stay null instead of reading as zero.
     */
    private Double cpuPercent;
    private Long memoryUsageBytes;
    private Double memoryPercent;
    private Long networkRxBytes;
    private Long networkTxBytes;
    private Long blockReadBytes;
    private Long blockWriteBytes;
    private Integer pids;
}
