/*
 * Records total RAM and swap size once in initialize. On each collect it appends used RAM and used
 * swap to their deques.
 */
package com.quameria.api.modules.system.task.status.collector;

import com.quameria.api.modules.system.task.status.AbstractDequeStatusCollector;
import com.quameria.api.modules.system.task.status.StatusCollectContext;

import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Component
@Order(30)
public class MemoryStatusCollector extends AbstractDequeStatusCollector {

    @Override
    public void initialize(StatusCollectContext ctx) {
        ctx.getStatus().getMemory().setSize(ctx.getGlobalMemory().getTotal());
        ctx.getStatus().getMemory().setSwapSize(ctx.getGlobalMemory().getVirtualMemory().getSwapTotal());
    }

    @Override
    public void collect(StatusCollectContext ctx) {
        // Used RAM is total minus available: 16 GiB total with 6 GiB available records 10 GiB,
        // stored in bytes.
        putDeque(ctx, ctx.getStatus().getMemory().getUsed(), ctx.getGlobalMemory().getTotal() - ctx.getGlobalMemory().getAvailable());
        putDeque(ctx, ctx.getStatus().getMemory().getSwapUsed(), ctx.getGlobalMemory().getVirtualMemory().getSwapUsed());
    }
}
