/*
 * Counts from zero up to the configured seconds, logging once and sleeping one second per step, so
 * a run lasts about second + 1 seconds.
 */
package com.quameria.api.modules.system.task.async;

import ch.qos.logback.classic.Level;

import com.quameria.api.modules.system.entity.AsyncTask;
import com.quameria.api.modules.system.service.implement.AbstractAsyncTask;

/**
 * @param second [in] seconds to wait
 */
public class DebugAsyncTask extends AbstractAsyncTask {

    private final int second;

    public DebugAsyncTask(int second) {
        this.second = second;
        this.type = AsyncTask.Type.DEBUG;
    }

    @Override
    protected void run() throws Exception {
        int l = second + 1;
        for (int i = 0; i < l; i++) {
            pauseInterruptHandle();
            log(Level.INFO, "Debug " + i);
            // With second 4, steps 0 to 4 report 0, 0.25, 0.5, 0.75 and 1. With second 0 there is
            // one step, which reports 1 instead of dividing by zero.
            progress = second == 0 ? 1d : 1d * i / second;
            Thread.sleep(1000);
        }
    }
}
