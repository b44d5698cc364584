/*
 * Derives CPU load from OSHI's cumulative tick counters. initialize writes the processor name and
 * core counts and takes a first tick snapshot. Each collect diffs a new snapshot against the
 * previous one and appends the system share and the busy share (one minus the idle share) to their
 * deques. It then keeps the new snapshot as the baseline and refreshes the temperature.
 */
package com.quameria.api.modules.system.task.status.collector;

import com.quameria.api.modules.system.task.status.AbstractDequeStatusCollector;
import com.quameria.api.modules.system.task.status.StatusCollectContext;

import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

import oshi.hardware.CentralProcessor;

@Component
@Order(20)
public class CpuStatusCollector extends AbstractDequeStatusCollector {

    /**
     * Tick snapshot from the previous call; while it is null, collect only stores a baseline and
     * appends nothing.
     */
    private long[] lastCpuTicks;

    @Override
    public void initialize(StatusCollectContext ctx) {
        ctx.getStatus().getCpu().setName(ctx.getProcessor().getProcessorIdentifier().getName().trim());
        ctx.getStatus().getCpu().setCoreCount(ctx.getProcessor().getPhysicalProcessorCount());
        ctx.getStatus().getCpu().setLogicalCount(ctx.getProcessor().getLogicalProcessorCount());
        lastCpuTicks = ctx.getProcessor().getSystemCpuLoadTicks();
    }

    @Override
    public void collect(StatusCollectContext ctx) {
        long[] ticks = ctx.getProcessor().getSystemCpuLoadTicks();
        if (lastCpuTicks != null) {
            long user = ticks[CentralProcessor.TickType.USER.getIndex()] - lastCpuTicks[CentralProcessor.TickType.USER.getIndex()];
            long nice = ticks[CentralProcessor.TickType.NICE.getIndex()] - lastCpuTicks[CentralProcessor.TickType.NICE.getIndex()];
            long sys = ticks[CentralProcessor.TickType.SYSTEM.getIndex()] - lastCpuTicks[CentralProcessor.TickType.SYSTEM.getIndex()];
            long idle = ticks[CentralProcessor.TickType.IDLE.getIndex()] - lastCpuTicks[CentralProcessor.TickType.IDLE.getIndex()];
            long ioWait = ticks[CentralProcessor.TickType.IOWAIT.getIndex()] - lastCpuTicks[CentralProcessor.TickType.IOWAIT.getIndex()];
            long irq = ticks[CentralProcessor.TickType.IRQ.getIndex()] - lastCpuTicks[CentralProcessor.TickType.IRQ.getIndex()];
            long softIrq = ticks[CentralProcessor.TickType.SOFTIRQ.getIndex()] - lastCpuTicks[CentralProcessor.TickType.SOFTIRQ.getIndex()];
            long steal = ticks[CentralProcessor.TickType.STEAL.getIndex()] - lastCpuTicks[CentralProcessor.TickType.STEAL.getIndex()];
            // The sum is a double so the divisions below are fractional: with sys 50, idle 800 and
            // total 1000 ticks, 0.05 goes to system and 1 - 0.8 = 0.2 goes to used.
            double total = user + nice + sys + idle + ioWait + irq + softIrq + steal;
            // If no ticks elapsed since the last snapshot, the division would be 0/0 and give NaN,
            // so that sample is skipped.
            if (0 < total) {
                putDeque(ctx, ctx.getStatus().getCpu().getSystem(), sys / total);
                putDeque(ctx, ctx.getStatus().getCpu().getUsed(), 1 - (idle / total));
            }
        }
        // The baseline moves forward even when the sample was skipped.
        lastCpuTicks = ticks;
        ctx.getStatus().getCpu().setTemperature(ctx.getHardware().getSensors().getCpuTemperature());
    }
}
