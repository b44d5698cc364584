/*
 * Reads UPS status through UpsStatusClient and records it in the shared UpsStatusStore, either on
 * a fixed-delay schedule when enabled or on demand through collectOnce. Each call fetches a
 * snapshot, stamps it with the current wall-clock time and copies its readings into a history
 * Point. Under the store lock, it then replaces the current snapshot, appends the point and trims
 * old points. A failed fetch is logged, and the store keeps its previous contents.
 */
package com.quameria.api.modules.system.task;

import com.quameria.api.modules.system.bean.UpsStatusStore;
import com.quameria.api.modules.system.util.UpsStatusClient;

import java.time.Duration;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;
import org.springframework.stereotype.Service;

/**
 * UPS 状态采集
 * <p>
 * 默认关闭。每次采集会把快照写入内存态，并只保留 MAX_HISTORY_MS 内的历史。
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class UpsStatusTask implements SchedulingConfigurer {

    /**
     * 259,200,000 ms is 72 hours of history.
     */
    public static final long MAX_HISTORY_MS = 259_200_000L;

    private final UpsStatusClient upsStatusClient;
    private final UpsStatusStore upsStatusStore;

    @Value("${ups.collect-enabled:false}")
    private boolean collectEnabled;

    @Value("${ups.collect-rate-ms:3000}")
    private long collectRateMs;

    @Override
    public void configureTasks(ScheduledTaskRegistrar taskRegistrar) {
        if (!collectEnabled) {
            return;
        }
        // With a fixed delay, the next run starts collectRateMs after the previous one finishes,
        // so scheduled runs never overlap.
        taskRegistrar.addFixedDelayTask(this::collect, Duration.ofMillis(collectRateMs));
    }

    /**
     * Uses the same path as the schedule, and works even when scheduled collection is disabled.
     */
    public void collectOnce() {
        collect();
    }

    private void collect() {
        try {
            UpsStatusStore.Snapshot snapshot = upsStatusClient.fetchSnapshot();
            // The same timestamp is used for the snapshot and the point, so the current value
            // matches the newest history entry.
            long now = System.currentTimeMillis();
            snapshot.setUpdatedAt(now);
            UpsStatusStore.Point point = new UpsStatusStore.Point();
            point.setAt(now);
            point.setUpsTime(snapshot.getUpsTime());
            point.setWorkMode(snapshot.getWorkMode());
            point.setInputVoltage(snapshot.getInputVoltage());
            point.setInputFrequency(snapshot.getInputFrequency());
            point.setOutputVoltage(snapshot.getOutputVoltage());
            point.setOutputFrequency(snapshot.getOutputFrequency());
            point.setOutputLoadPercent(snapshot.getOutputLoadPercent());
            point.setBatteryVoltage(snapshot.getBatteryVoltage());
            point.setBatteryCapacity(snapshot.getBatteryCapacity());
            point.setBatteryRemainTime(snapshot.getBatteryRemainTime());
            point.setTemperature(snapshot.getTemperature());
            point.setBypassActive(snapshot.isBypassActive());
            point.setShutdownActive(snapshot.isShutdownActive());
            point.setOutputOn(snapshot.isOutputOn());
            // Setting current, appending and trimming happen in one locked block, so readers that
            // lock the store see them together.
            synchronized (upsStatusStore) {
                upsStatusStore.setCurrent(snapshot);
                upsStatusStore.getHistory().addLast(point);
                long threshold = now - MAX_HISTORY_MS;
                // Points are appended in collection order, so the oldest sit at the front and
                // trimming stops at the first point inside the window. Example: at now =
                // 300,000,000 the threshold is 40,800,000, and earlier points are dropped.
                while (!upsStatusStore.getHistory().isEmpty() && upsStatusStore.getHistory().peekFirst().getAt() < threshold) {
                    upsStatusStore.getHistory().pollFirst();
                }
            }
        } catch (Exception e) {
            log.error("collect ups status error", e);
        }
    }

}
