/*
 * Tracks heap usage and ZGC activity for the running JVM. initialize records the VM name, the VM
 * version, the names of its collectors and a boot time. Each collect appends heap used and heap
 * committed to deques, estimates the memory reclaimed as the drop in heap use since the previous
 * call, and sums the ZGC counters. The pause count and cumulative GC times stored in the status by
 * the previous call serve as baselines: the new values are compared with them or subtracted from
 * them first, and only then overwritten.
 */
package com.quameria.api.modules.system.task.status.collector;

import com.quameria.api.modules.system.task.status.AbstractDequeStatusCollector;
import com.quameria.api.modules.system.task.status.StatusCollectContext;
import com.quameria.utils.Time;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.List;

import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Component
@Order(40)
public class JvmStatusCollector extends AbstractDequeStatusCollector {

    /**
     * -1 means there is no earlier reading, so the first collect reports a recovery of 0.
     */
    private long lastHeapUsed = -1;

    @Override
    public void initialize(StatusCollectContext ctx) {
        // The boot time is taken when initialize runs; it is not read from the JVM.
        ctx.getStatus().getJvm().setBootAt(Time.now());
        ctx.getStatus().getJvm().setName(System.getProperty("java.vm.name"));
        ctx.getStatus().getJvm().setVersion(System.getProperty("java.version"));
        ctx.getStatus().getJvm().setGcName(resolveGcName());
    }

    @Override
    public void collect(StatusCollectContext ctx) {
        long heapUsed = ctx.getJvmMemory().getHeapMemoryUsage().getUsed();
        ctx.getStatus().getJvm().getMemory().setInit(ctx.getJvmMemory().getHeapMemoryUsage().getInit());
        ctx.getStatus().getJvm().getMemory().setMax(ctx.getJvmMemory().getHeapMemoryUsage().getMax());
        putDeque(ctx, ctx.getStatus().getJvm().getMemory().getUsed(), heapUsed);
        putDeque(ctx, ctx.getStatus().getJvm().getMemory().getCommitted(), ctx.getJvmMemory().getHeapMemoryUsage().getCommitted());
        // 大致计算超出一次 GC 回收的内存量
        long recoverySize = 0;
        if (0 <= lastHeapUsed) {
            // Drop in heap usage between two readings; growth counts as no recovery.
            recoverySize = Math.max(0, lastHeapUsed - heapUsed);
        }
        lastHeapUsed = heapUsed;
        long gcSyncCycles = 0;
        long gcSyncCyclesTime = 0;
        long gcPauses = 0;
        long gcPausesTime = 0;
        // Only ZGC's beans are counted ("ZGC Cycles"/"ZGC Pauses", on Java 21+ generational ZGC
        // "ZGC Minor/Major Cycles/Pauses"); with any other collector every GC figure stays 0.
        for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
            switch (gc.getName()) {
                case "ZGC Cycles", "ZGC Minor Cycles", "ZGC Major Cycles" -> {
                    gcSyncCycles += gc.getCollectionCount();
                    gcSyncCyclesTime += gc.getCollectionTime();
                }
                case "ZGC Pauses", "ZGC Minor Pauses", "ZGC Major Pauses" -> {
                    gcPauses += gc.getCollectionCount();
                    gcPausesTime += gc.getCollectionTime();
                }
            }
        }
        // At this point the stored pause count still holds the previous call's value. For example,
        // 10 stored and 12 now marks this sample as the last pause, and one recovery figure covers
        // both pauses.
        if (ctx.getStatus().getJvm().getGc().getPauses() < gcPauses) {
            ctx.getStatus().getJvm().getGc().setLastPauseAt(ctx.getCollectAt());
            ctx.getStatus().getJvm().getGc().setLastRecoverySize(recoverySize);
        }
        // Appends the GC time of this interval: a cumulative 355 ms against a stored 340 ms gives
        // 15. This must run before the totals are overwritten below.
        putDeque(ctx, ctx.getStatus().getJvm().getGc().getSyncCyclesTime(), gcSyncCyclesTime - ctx.getStatus().getJvm().getGc().getSyncCyclesTimeTotal());
        putDeque(ctx, ctx.getStatus().getJvm().getGc().getPausesTime(), gcPausesTime - ctx.getStatus().getJvm().getGc().getPausesTimeTotal());
        ctx.getStatus().getJvm().getGc().setSyncCycles(gcSyncCycles);
        ctx.getStatus().getJvm().getGc().setSyncCyclesTimeTotal(gcSyncCyclesTime);
        ctx.getStatus().getJvm().getGc().setPauses(gcPauses);
        ctx.getStatus().getJvm().getGc().setPausesTimeTotal(gcPausesTime);
    }

    private String resolveGcName() {
        List<GarbageCollectorMXBean> collectors = ManagementFactory.getGarbageCollectorMXBeans();
        if (collectors.isEmpty()) {
            return null;
        }
        // A single collector yields its name unchanged; several are joined with ", " in the order
        // the platform lists them.
        if (1 == collectors.size()) {
            return collectors.get(0).getName();
        }
        StringBuilder gcName = new StringBuilder();
        for (GarbageCollectorMXBean collector : collectors) {
            if (!gcName.isEmpty()) {
                gcName.append(", ");
            }
            gcName.append(collector.getName());
        }
        return gcName.toString();
    }
}
