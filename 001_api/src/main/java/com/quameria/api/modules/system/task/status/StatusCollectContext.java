/*
 * Bundles everything a collector needs for one sampling pass: the ServerStatus that every
 * collector writes into, OSHI hardware and OS handles, the JVM memory bean and the settings
 * service. Every field is final except collectAt, which can be reset between passes.
 */
package com.quameria.api.modules.system.task.status;

import com.quameria.api.modules.common.service.SettingService;
import com.quameria.api.modules.system.bean.ServerStatus;

import java.lang.management.MemoryMXBean;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

import oshi.hardware.CentralProcessor;
import oshi.hardware.ComputerSystem;
import oshi.hardware.GlobalMemory;
import oshi.hardware.HardwareAbstractionLayer;
import oshi.software.os.OperatingSystem;

@Getter
@AllArgsConstructor
public class StatusCollectContext {

    private final ServerStatus status;
    private final GlobalMemory globalMemory;
    private final MemoryMXBean jvmMemory;
    private final SettingService settingService;
    private final ComputerSystem computerSystem;
    private final OperatingSystem operatingSystem;
    private final CentralProcessor processor;
    private final HardwareAbstractionLayer hardware;
    /**
     * Timestamp of the current pass; JvmStatusCollector stores it as the time of the last GC
     * pause.
     */
    @Setter private long collectAt;
}
