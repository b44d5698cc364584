/*
 * Drives the server status snapshot through a list of StatusCollector beans that share one
 * StatusCollectContext. The context is built once at registration and holds the status bean, OSHI
 * hardware and OS handles, the JVM memory bean and the settings service. Each collector is
 * initialized once and then collected on every run, always while holding the lock on the shared
 * status object. Each run also appends its timestamp to the update axis. Both the run interval and
 * the axis length are read from settings on every run, so changing them needs no restart.
 */
package com.quameria.api.modules.system.task;

import com.quameria.api.modules.common.entity.Setting;
import com.quameria.api.modules.common.service.SettingService;
import com.quameria.api.modules.system.bean.ServerStatus;
import com.quameria.api.modules.system.task.status.StatusCollectContext;
import com.quameria.api.modules.system.task.status.StatusCollector;
import com.quameria.utils.Time;

import jakarta.validation.constraints.NotNull;

import java.lang.management.ManagementFactory;
import java.time.Instant;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;
import org.springframework.stereotype.Service;

import oshi.SystemInfo;
import oshi.hardware.HardwareAbstractionLayer;

/**
 * 服务器状态监控任务
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ServerStatusTask implements SchedulingConfigurer {

    private final ServerStatus status;
    private final SettingService settingService;
    private final List<StatusCollector> statusCollectors;

    @Override
    public void configureTasks(@NotNull ScheduledTaskRegistrar taskRegistrar) {
        SystemInfo systemInfo = new SystemInfo();
        HardwareAbstractionLayer hardware = systemInfo.getHardware();
        // Built once and reused by every run; only collectAt is changed per run.
        StatusCollectContext ctx = new StatusCollectContext(
                status,
                hardware.getMemory(),
                ManagementFactory.getMemoryMXBean(),
                settingService,
                hardware.getComputerSystem(),
                systemInfo.getOperatingSystem(),
                hardware.getProcessor(),
                hardware,
                Time.now()
        );
        synchronized (status) {
            statusCollectors.forEach(collector -> collector.initialize(ctx));
        }
        // 按 SYSTEM_STATUS RATE 采集，每次重新读取设置
        taskRegistrar.addTriggerTask(() -> {
            synchronized (status) {
                ctx.setCollectAt(Time.now());
                statusCollectors.forEach(collector -> collector.collect(ctx));
                // Appends one timestamp per run. It is meant to line up with whatever per-run
                // samples the collectors append.
                status.getUpdateAxis().addLast(ctx.getCollectAt());
                // A negative LIMIT is clamped to 0, which empties the axis on every run.
                int limit = Math.max(settingService.getSystem(Setting.Module.SystemStatus.LIMIT).asInteger(), 0);
                while (limit < status.getUpdateAxis().size()) {
                    status.getUpdateAxis().pollFirst();
                }
            }
        }, triggerContext -> {
            Instant last = triggerContext.lastScheduledExecution();
            // The first run is immediate. Later runs are scheduled RATE milliseconds after the
            // previous scheduled start, not its finish; with RATE 2000, each run starts 2 s after
            // the last planned one.
            return last == null ? Instant.now() : last.plusMillis(settingService.getSystem(Setting.Module.SystemStatus.RATE).asInteger());
        });
    }
}
