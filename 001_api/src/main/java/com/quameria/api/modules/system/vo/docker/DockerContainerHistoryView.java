/*
 * Response body for one container's sampled history over a time range.
 */
package com.quameria.api.modules.system.vo.docker;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class DockerContainerHistoryView {

    private String id;
    private String name;
    private long serverTime;
    private long sampleRateMs;
    private long from;
    private long to;

    /**
     * Starts as an empty list, so the field is not null until a setter replaces it.
     */
    private List<DockerContainerHistoryPointView> points = new ArrayList<>();
}
