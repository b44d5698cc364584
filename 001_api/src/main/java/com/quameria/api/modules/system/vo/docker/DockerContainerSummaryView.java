/*
 * Summary of one container as the API returns it: identity, image, state and health, plus resource
 * figures. Those figures are boxed, so they stay null when no statistics were collected. updatedAt
 * is a primitive timestamp for when the summary was built.
 */
package com.quameria.api.modules.system.vo.docker;

import lombok.Data;

/**
 * 容器摘要视图
 */
@Data
public class DockerContainerSummaryView {

    private String id;

    private String name;

    private String image;

    private String state;

    private String status;

    private String healthStatus;

    /**
     * cpuPercent and memoryPercent are Double, so null can be told apart from a real 0 reading.
     */
    private Double cpuPercent;

    private Long memoryUsageBytes;

    private Long memoryLimitBytes;

    private Double memoryPercent;

    private Long networkRxBytes;

    private Long networkTxBytes;

    private long updatedAt;

}
