/*
 * Polls the Docker Engine API on a timer, when enabled, and keeps the shared DockerStatusStore in
 * step with the containers it finds. Each round lists all containers, including stopped ones. For
 * each container it calls inspect and takes one stats sample, building a fresh Container in a
 * local map. It then locks the store and merges that map in: known entries are updated in place,
 * new ones are added, and entries not collected this round are removed. A container whose own
 * calls fail is logged and left out of the map, so it drops from the store until a later round
 * succeeds.
 */
package com.quameria.api.modules.system.task;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.quameria.api.modules.system.bean.DockerStatusStore;
import com.quameria.api.modules.system.util.DockerEngineClient;
import com.quameria.java.TimiJava;
import com.quameria.utils.Time;

import jakarta.validation.constraints.NotNull;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;
import org.springframework.scheduling.support.PeriodicTrigger;
import org.springframework.stereotype.Service;

/**
 * Docker 容器状态采集任务
 * <p>
 * 定时采集容器摘要和短历史，并把结果写入 DockerStatusStore，
 * 供接口直接读取内存快照。
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class DockerStatusTask implements SchedulingConfigurer {

    private final DockerEngineClient dockerEngineClient;
    private final DockerStatusStore dockerStatusStore;

    /**
     * Collection is off unless this property is set to true; when false, no task is registered at
     * all.
     */
    @Value("${docker.engine.collect-enabled:false}")
    private boolean collectEnabled;

    @Value("${docker.engine.collect-rate-ms:10000}")
    private long collectRateMs;

    /**
     * Caps how many history points each container keeps in the store, for example 120 samples at
     * the default 10000 ms rate.
     */
    @Value("${docker.engine.history-limit:120}")
    private int historyLimit;

    @Override
    public void configureTasks(@NotNull ScheduledTaskRegistrar taskRegistrar) {
        if (!collectEnabled) {
            return;
        }
        // Runs collect every collectRateMs milliseconds, and the zero initial delay makes the
        // first round start as soon as the scheduler starts.
        PeriodicTrigger trigger = new PeriodicTrigger(collectRateMs, TimeUnit.MILLISECONDS);
        trigger.setInitialDelay(0);
        taskRegistrar.addTriggerTask(this::collect, trigger);
    }

    private void collect() {
        try {
            // A listing that is not a JSON array fails the cast and lands in the outer catch,
            // which leaves the store as it was.
            ArrayNode containers = (ArrayNode) dockerEngineClient.getJson("/containers/json", DockerEngineClient.query("all", "true"));
            // One timestamp is shared by every container in the round, so their updatedAt values
            // and history points line up.
            long now = Time.now();
            Map<String, DockerStatusStore.Container> collectedContainers = new LinkedHashMap<>();

            for (JsonNode summary : containers) {
                try {
                    String containerId = getAsString(summary, "Id");
                    DockerStatusStore.Container container = new DockerStatusStore.Container();
                    // Entries without an Id are skipped, because the Id is both the map key and
                    // part of the inspect and stats URLs.
                    if (TimiJava.isEmpty(containerId)) {
                        continue;
                    }
                    updateContainerSummary(container, summary);
                    updateContainerInspect(containerId, container);
                    updateContainerStats(containerId, container, now);
                    collectedContainers.put(container.getId(), container);
                } catch (Exception e) {
                    log.error("collect docker container item error", e);
                }
            }

            // All HTTP calls finish before the lock is taken, so the lock is held only for the
            // in-memory merge. Readers that lock the same store object never see a half-merged
            // round.
            synchronized (dockerStatusStore) {
                Set<String> activeIds = new HashSet<>(collectedContainers.keySet());
                for (Map.Entry<String, DockerStatusStore.Container> item : collectedContainers.entrySet()) {
                    // Existing Container objects are reused rather than replaced, because their
                    // history deque holds the points from earlier rounds.
                    DockerStatusStore.Container container = dockerStatusStore.getContainers().computeIfAbsent(
                            item.getKey(),
                            key -> new DockerStatusStore.Container()
                    );
                    applyCollectedContainer(container, item.getValue());
                }
                // Removes containers that were deleted, or whose collection failed, since the last
                // round.
                dockerStatusStore.getContainers().entrySet().removeIf(item -> !activeIds.contains(item.getKey()));
            }
        } catch (Exception e) {
            log.error("collect docker container status error", e);
        }
    }

    /**
     * Copies every scalar field from the freshly built source onto the long-lived target. The
     * source history holds only the point added this round, so only its last point is appended to
     * the target's accumulated history.
     */
    private void applyCollectedContainer(DockerStatusStore.Container target, DockerStatusStore.Container source) {
        target.setId(source.getId());
        target.setName(source.getName());
        target.setImage(source.getImage());
        target.setImageId(source.getImageId());
        target.setCreatedAt(source.getCreatedAt());
        target.setState(source.getState());
        target.setStatus(source.getStatus());
        target.setHealthStatus(source.getHealthStatus());
        target.setStartedAt(source.getStartedAt());
        target.setFinishedAt(source.getFinishedAt());
        target.setExitCode(source.getExitCode());
        target.setRestartCount(source.getRestartCount());
        target.setOomKilled(source.isOomKilled());
        target.setCpuPercent(source.getCpuPercent());
        target.setMemoryUsageBytes(source.getMemoryUsageBytes());
        target.setMemoryLimitBytes(source.getMemoryLimitBytes());
        target.setMemoryPercent(source.getMemoryPercent());
        target.setNetworkRxBytes(source.getNetworkRxBytes());
        target.setNetworkTxBytes(source.getNetworkTxBytes());
        target.setBlockReadBytes(source.getBlockReadBytes());
        target.setBlockWriteBytes(source.getBlockWriteBytes());
        target.setPids(source.getPids());
        target.setUpdatedAt(source.getUpdatedAt());

        DockerStatusStore.Point point = source.getHistory().peekLast();
        // The point can be missing when historyLimit is 0, because updateContainerStats has
        // already trimmed the fresh history to empty.
        if (point != null) {
            target.getHistory().addLast(point);
            // Drops the oldest points until the size fits the limit; with limit 120 and 121
            // points, exactly one is removed.
            while (historyLimit < target.getHistory().size()) {
                target.getHistory().pollFirst();
            }
        }
    }

    private void updateContainerSummary(DockerStatusStore.Container container, JsonNode summary) {
        container.setId(getAsString(summary, "Id"));
        // Uses the first entry of Names and strips its leading slash, so "/web" becomes "web";
        // with no names, the name is null.
        container.setName(trimContainerName(readFirstArrayText(summary, "Names")));
        container.setImage(getAsString(summary, "Image"));
        container.setImageId(getAsString(summary, "ImageID"));
        // Docker summary 返回 Created 为秒级时间戳，这里统一转换成毫秒。
        container.setCreatedAt(getAsLong(summary, "Created") * 1000L);
        container.setState(getAsString(summary, "State"));
        container.setStatus(getAsString(summary, "Status"));
    }

    private void updateContainerInspect(String containerId, DockerStatusStore.Container container) {
        // Fills in state details that the list response lacks. A missing State object makes every
        // state field null, or false for OOMKilled.
        JsonNode inspect = dockerEngineClient.getJson("/containers/%s/json".formatted(containerId), Map.of());
        JsonNode state = getAsObject(inspect, "State");
        container.setStartedAt(getAsString(state, "StartedAt"));
        container.setFinishedAt(getAsString(state, "FinishedAt"));
        // ExitCode stays null when absent, while RestartCount falls back to 0.
        container.setExitCode(getAsInteger(state, "ExitCode"));
        container.setRestartCount(getAsInteger(inspect, "RestartCount", 0));
        container.setOomKilled(getAsBoolean(state, "OOMKilled"));

        JsonNode health = getAsObject(state, "Health");
        // Containers without a health check have no Health object, so their health status is null,
        // not an empty string.
        container.setHealthStatus(health == null ? null : getAsString(health, "Status"));
    }

    private void updateContainerStats(String containerId, DockerStatusStore.Container container, long now) {
        // stream=false 只取一次采样结果，避免保留长连接流。
        JsonNode stats = dockerEngineClient.getJson("/containers/%s/stats".formatted(containerId), DockerEngineClient.query("stream", "false"));

        Double cpuPercent = calculateCpuPercent(stats);
        // Both memory values stay null when the stats lack memory_stats.
        Long memoryUsageBytes = getNestedLong(stats, "memory_stats", "usage");
        Long memoryLimitBytes = getNestedLong(stats, "memory_stats", "limit");
        Double memoryPercent = null;
        // 只有拿到有效的占用和限制时才输出百分比。
        if (memoryUsageBytes != null && memoryLimitBytes != null && 0 < memoryLimitBytes) {
            // Example: usage 268435456 and limit 1073741824 give 25.0. Multiplying by 100D first
            // switches to double arithmetic.
            memoryPercent = memoryUsageBytes * 100D / memoryLimitBytes;
        }

        long networkRxBytes = 0;
        long networkTxBytes = 0;
        JsonNode networks = getAsObject(stats, "networks");
        if (networks != null) {
            // networks 是 interface -> stats 的映射表，这里把各网卡累计流量汇总成容器总流量。
            for (Map.Entry<String, JsonNode> item : (Iterable<Map.Entry<String, JsonNode>>) networks::fields) {
                JsonNode network = item.getValue();
                networkRxBytes += getAsLong(network, "rx_bytes", 0L);
                networkTxBytes += getAsLong(network, "tx_bytes", 0L);
            }
        }

        long blockReadBytes = 0;
        long blockWriteBytes = 0;
        JsonNode blkioStats = getAsObject(stats, "blkio_stats");
        // Docker 的块设备 IO 指标按 Read/Write 拆分在 recursive 数组里，这里按 op 聚合成总读写量。
        ArrayNode ioServiceBytes = blkioStats == null ? null : getAsArray(blkioStats, "io_service_bytes_recursive");
        if (ioServiceBytes != null) {
            for (JsonNode io : ioServiceBytes) {
                String op = getAsString(io, "op");
                long value = getAsLong(io, "value", 0L);
                // The op match ignores case; any op other than Read or Write is skipped, so it
                // adds to neither total.
                if ("Read".equalsIgnoreCase(op)) {
                    blockReadBytes += value;
                } else if ("Write".equalsIgnoreCase(op)) {
                    blockWriteBytes += value;
                }
            }
        }

        // The process count is null when pids_stats or its current value is missing.
        Integer pids = getNestedInteger(stats, "pids_stats", "current");
        container.setCpuPercent(cpuPercent);
        container.setMemoryUsageBytes(memoryUsageBytes);
        container.setMemoryLimitBytes(memoryLimitBytes);
        container.setMemoryPercent(memoryPercent);
        container.setNetworkRxBytes(networkRxBytes);
        container.setNetworkTxBytes(networkTxBytes);
        container.setBlockReadBytes(blockReadBytes);
        container.setBlockWriteBytes(blockWriteBytes);
        container.setPids(pids);
        container.setUpdatedAt(now);

        // 每次采样都写入短历史；最多保留 historyLimit 条。
        DockerStatusStore.Point point = new DockerStatusStore.Point();
        point.setAt(now);
        point.setCpuPercent(cpuPercent);
        point.setMemoryUsageBytes(memoryUsageBytes);
        point.setMemoryPercent(memoryPercent);
        point.setNetworkRxBytes(networkRxBytes);
        point.setNetworkTxBytes(networkTxBytes);
        point.setBlockReadBytes(blockReadBytes);
        point.setBlockWriteBytes(blockWriteBytes);
        point.setPids(pids);
        container.getHistory().addLast(point);
        while (historyLimit < container.getHistory().size()) {
            container.getHistory().pollFirst();
        }
    }

    /**
     * 按 CPU 百分比公式计算当前采样值：
     * cpu_delta / system_delta * online_cpus * 100。
     */
    private Double calculateCpuPercent(JsonNode stats) {
        // Each of the four counters is null if any key on its path is missing or not an object.
        Long cpuTotal = getNestedLong(stats, "cpu_stats", "cpu_usage", "total_usage");
        Long preCpuTotal = getNestedLong(stats, "precpu_stats", "cpu_usage", "total_usage");
        Long systemTotal = getNestedLong(stats, "cpu_stats", "system_cpu_usage");
        Long preSystemTotal = getNestedLong(stats, "precpu_stats", "system_cpu_usage");
        Integer onlineCpus = getNestedInteger(stats, "cpu_stats", "online_cpus");
        // Falls back to the length of percpu_usage when online_cpus is missing or not positive,
        // and to 1 when that array is also missing.
        if (onlineCpus == null || onlineCpus <= 0) {
            ArrayNode perCpuUsage = getNestedArray(stats, "cpu_stats", "cpu_usage", "percpu_usage");
            onlineCpus = perCpuUsage == null ? 1 : perCpuUsage.size();
        }
        // Without both the current and the previous totals, no delta can be formed, so no
        // percentage is reported.
        if (cpuTotal == null || preCpuTotal == null || systemTotal == null || preSystemTotal == null) {
            return null;
        }

        long cpuDelta = cpuTotal - preCpuTotal;
        long systemDelta = systemTotal - preSystemTotal;
        // A zero or negative delta, such as when there is no previous sample yet, is reported as 0
        // instead of dividing by it.
        if (cpuDelta <= 0 || systemDelta <= 0) {
            return 0D;
        }
        // Example: cpuDelta 200, systemDelta 1000 and 4 CPUs give 200 * 100 * 4 / 1000 = 80.0.
        return cpuDelta * 100D * onlineCpus / systemDelta;
    }

    private JsonNode getAsObject(JsonNode source, String key) {
        // Returns null unless the value is a JSON object, so a string or array under the key reads
        // as absent.
        if (source == null || !source.has(key) || source.get(key).isNull() || !source.get(key).isObject()) {
            return null;
        }
        return source.get(key);
    }

    private ArrayNode getAsArray(JsonNode source, String key) {
        if (source == null || !source.has(key) || !source.get(key).isArray()) {
            return null;
        }
        return (ArrayNode) source.get(key);
    }

    private ArrayNode getNestedArray(JsonNode source, String... keys) {
        JsonNode current = source;
        for (String key : keys) {
            // Each step must be an object that has the key; otherwise the whole path resolves to
            // null.
            if (current == null || !current.isObject() || !current.has(key)) {
                return null;
            }
            current = current.get(key);
        }
        return current == null || !current.isArray() ? null : (ArrayNode) current;
    }

    private Long getNestedLong(JsonNode source, String... keys) {
        JsonNode current = source;
        for (String key : keys) {
            if (current == null || !current.isObject() || !current.has(key)) {
                return null;
            }
            current = current.get(key);
        }
        // A JSON null at the end yields null. Other values go through Jackson asLong, which yields
        // 0 for values it cannot convert.
        return current == null || current.isNull() ? null : current.asLong();
    }

    private Integer getNestedInteger(JsonNode source, String... keys) {
        Long value = getNestedLong(source, keys);
        // Keeps only the low 32 bits, so values outside the int range wrap.
        return value == null ? null : value.intValue();
    }

    private String readFirstArrayText(JsonNode source, String key) {
        ArrayNode array = getAsArray(source, key);
        if (array == null || array.isEmpty()) {
            return null;
        }
        return array.get(0).asText();
    }

    private String getAsString(JsonNode source, String key) {
        if (source == null || !source.has(key) || source.get(key).isNull()) {
            return null;
        }
        // Non-text values are rendered by asText, so a number becomes its decimal string.
        return source.get(key).asText();
    }

    private long getAsLong(JsonNode source, String key) {
        // Missing or null values read as 0, which makes an absent Created become a createdAt of 0.
        return getAsLong(source, key, 0);
    }

    private long getAsLong(JsonNode source, String key, long defaultValue) {
        if (source == null || !source.has(key) || source.get(key).isNull()) {
            return defaultValue;
        }
        return source.get(key).asLong();
    }

    private Integer getAsInteger(JsonNode source, String key) {
        if (source == null || !source.has(key) || source.get(key).isNull()) {
            return null;
        }
        return source.get(key).asInt();
    }

    private int getAsInteger(JsonNode source, String key, int defaultValue) {
        if (source == null || !source.has(key) || source.get(key).isNull()) {
            return defaultValue;
        }
        return source.get(key).asInt();
    }

    private boolean getAsBoolean(JsonNode source, String key) {
        // Missing, null, or non-boolean-convertible values all read as false.
        return source != null && source.has(key) && !source.get(key).isNull() && source.get(key).asBoolean();
    }

    private String trimContainerName(String name) {
        if (name == null) {
            return null;
        }
        return name.startsWith("/") ? name.substring(1) : name;
    }
}
