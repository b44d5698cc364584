package com.quameria.api.modules.system.task.status;

import com.quameria.api.modules.common.entity.Setting;

import java.util.Deque;

public abstract class AbstractDequeStatusCollector implements StatusCollector {

    protected <T> void putDeque(StatusCollectContext ctx, Deque<T> deque, T value) {
        deque.addLast(value);
        // Appends first, then trims at most one entry per call, so lowering LIMIT shrinks an
        // oversized deque by one per sample.
        if (ctx.getSettingService().getSystem(Setting.Module.SystemStatus.LIMIT).asInteger() < deque.size()) {
            deque.pollFirst();
        }
    }
}
