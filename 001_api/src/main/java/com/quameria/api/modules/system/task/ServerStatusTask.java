package com.quameria.api.modules.system.task;

import com.quameria.api.modules.common.service.SettingService;
import com.quameria.api.modules.system.bean.ServerStatus;
import com.quameria.api.modules.system.task.status.StatusCollectContext;
import com.quameria.api.modules.system.task.status.StatusCollector;
import com.quameria.utils.Time;

import jakarta.validation.constraints.NotNull;

import java.lang.management.ManagementFactory;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;

import oshi.SystemInfo;
import oshi.hardware.HardwareAbstractionLayer;

/**
 * 服务器状态监控任务
 */
@Slf4j
@RequiredArgsConstructor
public class ServerStatusTask implements SchedulingConfigurer {

    private final ServerStatus status;
    private final SettingService settingService;
    private final List<StatusCollector> statusCollectors;

    @Override
    public void configureTasks(@NotNull ScheduledTaskRegistrar taskRegistrar) {
        // A single SystemInfo supplies both the hardware layer and the operating system, so all
        // OSHI handles given to the context come from the same instance.
        SystemInfo systemInfo = new SystemInfo();
        HardwareAbstractionLayer hardware = systemInfo.getHardware();
        // The context bundles the shared status bean, the OSHI handles, the JVM memory bean and
        // the time at which configureTasks ran.
        new StatusCollectContext(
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
    }
}
