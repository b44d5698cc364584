/*
 * Holds one Docker container's identity, lifecycle state and resource usage as a plain data
 * holder, with Lombok @Data generating accessors, equals, hashCode and toString.
 */
package com.quameria.api.modules.system.vo.docker;

import lombok.Data;

/**
 * 容器状态视图
 */
@Data
public class DockerContainerStatusView {

    private String id;

    private String name;

    private String image;

    private String imageId;

    private long createdAt;

    private String state;

    private String status;

    private String healthStatus;

    private String startedAt;

    private String finishedAt;

    private Integer exitCode;

    private int restartCount;

    private boolean oomKilled;

    /**
     * These boxed metric fields can stay null, which differs from a zero reading.
     */
    private Double cpuPercent;

    private Long memoryUsageBytes;

    private Long memoryLimitBytes;

    private Double memoryPercent;

    private Long networkRxBytes;

    private Long networkTxBytes;

    private Long blockReadBytes;

    private Long blockWriteBytes;

    private Integer pids;

    /**
     * Defaults to 0 until set.
     */
    private long updatedAt;

}
