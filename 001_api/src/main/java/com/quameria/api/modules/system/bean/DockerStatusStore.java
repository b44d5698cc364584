/*
 * Keeps an in-memory cache of container records for the application, as one bean shared across the
 * Spring context. Each record holds the latest state and resource figures for one container, along
 * with its own deque of timestamped resource samples. Only a getter is exposed for the map, so
 * callers read and change that same map object directly.
 */
package com.quameria.api.modules.system.bean;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.springframework.stereotype.Component;

/**
 * Docker 容器状态存储
 *
 * 维护内存容器缓存
 *
 */
@Getter
@EqualsAndHashCode
@ToString
@Component
public class DockerStatusStore {

    /**
     * A LinkedHashMap iterates in the order keys were first inserted, and putting an existing key
     * again keeps its place.
     */
    private final Map<String, Container> containers = new LinkedHashMap<>();

    /**
     * Docker 容器信息
     */
    @Data
    public static class Container {

        private String id;

        private String name;

        private String image;

        private String imageId;

        /**
         * Primitive long fields default to 0 when unset, while the boxed fields stay null.
         */
        private long createdAt;

        private String state;

        private String status;

        private String healthStatus;

        private String startedAt;

        private String finishedAt;

        private Integer exitCode;

        private int restartCount;

        private boolean oomKilled;

        private Double cpuPercent;

        private Long memoryUsageBytes;

        private Long memoryLimitBytes;

        private Double memoryPercent;

        private Long networkRxBytes;

        private Long networkTxBytes;

        private Long blockReadBytes;

        private Long blockWriteBytes;

        private Integer pids;

        private long updatedAt;

        private final Deque<Point> history = new ArrayDeque<>();

    }

    /**
     * 资源波动采样
     */
    @Data
    public static class Point {

        /**
         * Unlike the nullable boxed metrics, this timestamp reads 0 until it is set.
         */
        private long at;

        private Double cpuPercent;

        private Long memoryUsageBytes;

        private Double memoryPercent;

        private Long networkRxBytes;

        private Long networkTxBytes;

        private Long blockReadBytes;

        private Long blockWriteBytes;

        private Integer pids;

    }

}
