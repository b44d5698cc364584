/*
 * Sets the OS name and boot time once in initialize; collect has nothing to refresh.
 */
package com.quameria.api.modules.system.task.status.collector;

import com.quameria.api.modules.system.task.status.StatusCollectContext;
import com.quameria.api.modules.system.task.status.StatusCollector;
import com.quameria.utils.OS;

import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Component
@Order(10)
public class OSStatusCollector implements StatusCollector {

    @Override
    public void initialize(StatusCollectContext ctx) {
        ctx.getStatus().getOs().setName(OS.NAME);
        // OSHI gives the boot time in seconds since the epoch; multiplying by 1000 stores
        // milliseconds.
        ctx.getStatus().getOs().setBootAt(ctx.getOperatingSystem().getSystemBootTime() * 1000);
    }

    @Override
    public void collect(StatusCollectContext ctx) {
    }
}
