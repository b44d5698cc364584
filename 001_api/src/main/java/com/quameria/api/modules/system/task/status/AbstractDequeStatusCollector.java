package com.quameria.api.modules.system.task.status;

import com.quameria.api.modules.common.entity.Setting;

import java.util.Deque;

public abstract class AbstractDequeStatusCollector implements StatusCollector {

    protected <T> void putDeque(StatusCollectContext ctx, Deque<T> deque, T value) {
        deque.addLast(value);
        // Appends first, then trims to LIMIT, so lowering LIMIT shrinks an oversized deque at the
        // next sample.
        int limit = Math.max(ctx.getSettingService().getSystem(Setting.Module.SystemStatus.LIMIT).asInteger(), 0);
        while (limit < deque.size()) {
            deque.pollFirst();
        }
    }
}
