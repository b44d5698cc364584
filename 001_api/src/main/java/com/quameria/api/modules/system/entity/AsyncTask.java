/*
 * Record of one background task as the API stores and returns it: its kind, its lifecycle status,
 * a progress value, a message log, whether it repeats on a cron schedule, whether it may be paused
 * or interrupted, and a timestamp for each state change.
 */
package com.quameria.api.modules.system.entity;

import lombok.Data;

/**
 * 异步任务，表 async_task（id 存在列 uuid）
 */
@Data
public class AsyncTask {

    protected String id;
    protected Type type;
    protected String name;
    protected Status status;
    protected double progress;

    /** 任务日志 */
    protected String message;

    protected boolean isPeriodical;
    protected String cron;
    protected boolean canPause;
    protected boolean canInterrupt;
    protected long createdAt;
    protected long startAt;
    protected long errorAt;
    protected long interruptAt;
    protected long diedAt;

    public enum Status {
        IDLE,
        WAITING,
        RUNNING,
        PAUSE,
        INTERRUPT,
        ERROR,
        DIED
    }

    public enum Type {
        DEBUG,
        FILE_CALC_SIZE,
        FILE_COPY,
        FILE_MOVE,
        FILE_SYNC,
        FILE_TAR,
        FILE_UNTAR,
        FILE_ZIP,
        FILE_UNZIP
    }
}
