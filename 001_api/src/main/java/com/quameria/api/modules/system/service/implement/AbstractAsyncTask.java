/*
 * Base class for background jobs kept by the async task service. A subclass puts its work in run
 * and calls pauseInterruptHandle between steps so that pause and interrupt take effect. startup
 * either runs the task once on a daemon thread or, when isPeriodical is set, registers a cron job
 * with the application's ScheduledTaskRegistrar that calls run on each firing. Status is shared by
 * the caller's thread, the worker thread and the scheduler, and pauseLocker is the monitor a
 * paused worker waits on. Log lines go both to the class logger and to logBuffer, which the
 * service copies into message.
 */
package com.quameria.api.modules.system.service.implement;

import ch.qos.logback.classic.Level;

import com.quameria.api.TimiServerAPI;
import com.quameria.api.modules.system.entity.AsyncTask;
import com.quameria.java.bean.timi.TimiCode;
import com.quameria.java.bean.timi.TimiException;
import com.quameria.utils.Time;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.scheduling.Trigger;
import org.springframework.scheduling.config.CronTask;
import org.springframework.scheduling.config.ScheduledTask;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;
import org.springframework.scheduling.config.Task;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.scheduling.support.SimpleTriggerContext;

/**
 * 抽象异步任务
 */
@Slf4j
public abstract class AbstractAsyncTask extends AsyncTask {

    /**
     * Monitor for pausing: a worker in pauseInterruptHandle waits on it while status is PAUSE, and
     * start and interrupt call notifyAll on it to wake that worker.
     */
    private final Object pauseLocker = new Object();

    /** cron 周期任务 */
    ScheduledTask scheduledTask;

    /** 下次执行时间，仅 {@link #isPeriodical} = true 时有用 */
    long nextExecuteAt;

    /**
     * Task-local log text that is only appended to here; the service copies it into message before
     * updating the row or returning the task.
     */
    final StringBuilder logBuffer = new StringBuilder();

    /**
     * A new task gets a random UUID as its id and starts IDLE, which is what makes the service's
     * polling job call startup. Progress -1 means no progress is reported, and both pause and
     * interrupt are allowed unless a subclass changes these flags.
     */
    public AbstractAsyncTask() {
        id = UUID.randomUUID().toString();
        status = Status.IDLE;
        progress = -1;
        canPause = true;
        canInterrupt = true;
    }

    /**
     * 启动任务
     */
    final void startup() {
        // Called by the service's once-a-second poll while status is IDLE. Because of that, start
        // leaves status unchanged and only fires onStart, and the branch below then sets the real
        // status.
        log(Level.INFO, "startup async task");
        startAt = Time.now();
        start();
        // 周期任务
        if (isPeriodical) {
            // A periodic task rests in WAITING between firings, and pause and interrupt both
            // accept WAITING.
            status = Status.WAITING;
            // The registrar is looked up from the static application context, and the inherited
            // cron field decides when the lambda fires.
            ScheduledTaskRegistrar registrar = TimiServerAPI.applicationContext.getBean(ScheduledTaskRegistrar.class);
            scheduledTask = registrar.scheduleCronTask(new CronTask(() -> {
                try {
                    try {
                        // 更新下次执行时间
                        Task task = scheduledTask.getTask();
                        if (task instanceof CronTask cronTask) {
                            Trigger trigger = cronTask.getTrigger();
                            if (trigger instanceof CronTrigger cronTrigger) {
                                nextExecuteAt = cronTrigger.nextExecution(new SimpleTriggerContext()).toEpochMilli();
                            }
                        }
                        run();
                    } catch (TimiException e) {
                        // 中断时 TODO error 先处理掉
                        if (e.getCode() != TimiCode.ERROR_SERVICE_OFF) {
                            throw e;
                        }
                        // ERROR_SERVICE_OFF is what pauseInterruptHandle throws once the task is
                        // interrupted, and any other TimiException code is rethrown to the outer
                        // catch and marks the task ERROR. interrupt returns at once if status is
                        // already INTERRUPT or DIED, so this call acts only when the code came
                        // from somewhere else.
                        interrupt();
                    }
                } catch (Exception e) {
                    // For a periodic task ERROR lasts only until finally runs, which resets it to
                    // WAITING unless the task was interrupted. The schedule therefore keeps firing
                    // after a failure, and errorAt records the last one.
                    status = Status.ERROR;
                    errorAt = Time.now();
                    log(e);
                } finally {
                    progress = -1;
                    // An interrupted task keeps INTERRUPT or DIED so that the service poll can
                    // retire it; its schedule was already cancelled inside interrupt.
                    if (!isInterrupt()) {
                        status = Status.WAITING;
                        // 获取下次执行时间
                        Task task = scheduledTask.getTask();
                        if (task instanceof CronTask cronTask) {
                            Trigger trigger = cronTask.getTrigger();
                            if (trigger instanceof CronTrigger cronTrigger) {
                                nextExecuteAt = cronTrigger.nextExecution(new SimpleTriggerContext()).toEpochMilli();
                            }
                        }
                        log(Level.INFO, "waiting period task, next execute at %s".formatted(Time.toDateTime(nextExecuteAt)));
                    }
                }
            }, cron));
            // This first computation runs once, before any firing, so a waiting task already shows
            // its next execution time.
            Task task = scheduledTask.getTask();
            if (task instanceof CronTask cronTask) {
                if (cronTask.getTrigger() instanceof CronTrigger cronTrigger) {
                    nextExecuteAt = cronTrigger.nextExecution(new SimpleTriggerContext()).toEpochMilli();
                    log(Level.INFO, "waiting period task, next execute at %s".formatted(Time.toDateTime(nextExecuteAt)));
                }
            }
        } else {
            // A one-shot task is set to RUNNING before its thread starts, so pause and interrupt
            // are accepted right away.
            status = Status.RUNNING;
            Thread thread = new Thread(() -> {
                try {
                    try {
                        run();
                        // After a normal return, DIED and diedAt start the service's three-minute
                        // countdown to removal.
                        status = Status.DIED;
                        diedAt = Time.now();
                    } catch (TimiException e) {
                        // 中断时 TODO error 先处理掉
                        if (e.getCode() != TimiCode.ERROR_SERVICE_OFF) {
                            throw e;
                        }
                        interrupt();
                    }
                } catch (Exception e) {
                    status = Status.ERROR;
                    errorAt = Time.now();
                    log(e);
                }
            });
            // A daemon thread does not keep the JVM from exiting while a task is still running.
            thread.setDaemon(true);
            thread.start();
        }
    }

    /**
     * 开始
     */
    void start() {
        // Accepted only from IDLE or PAUSE. Resuming from PAUSE restores WAITING for a periodic
        // task and RUNNING otherwise, and the change is made inside the lock so the woken worker
        // sees the new status.
        if (status == Status.IDLE || status == Status.PAUSE) {
            synchronized (pauseLocker) {
                if (status == Status.PAUSE) {
                    status = isPeriodical ? Status.WAITING : Status.RUNNING;
                }
                pauseLocker.notifyAll();
            }
            onStart();
        } else {
            throw new TimiException(TimiCode.RESULT_BAD, "can not start this task");
        }
    }

    /**
     * 暂停
     */
    void pause() {
        // Pause only changes the status, and the work stops at the next pauseInterruptHandle call
        // in run. A periodic task's cron schedule is kept while it is paused.
        if (canPause && (status == Status.WAITING || status == Status.RUNNING)) {
            status = Status.PAUSE;
            onPause();
        } else {
            throw new TimiException(TimiCode.RESULT_BAD, "can not pause this task");
        }
    }

    /**
     * 中断，中断后会移除任务
     */
    void interrupt() {
        // INTERRUPT and DIED both count as interrupted, so a repeated call, or a call on a
        // finished task, returns quietly instead of throwing.
        if (isInterrupt()) {
            // 防止重复调用
            return;
        }
        if (canInterrupt && (status == Status.WAITING || status == Status.RUNNING || status == Status.PAUSE)) {
            // A paused worker is blocked in pauseLocker.wait. Status becomes INTERRUPT before
            // notifyAll, so the worker's while (isPause()) loop exits and it throws
            // ERROR_SERVICE_OFF.
            if (status == Status.PAUSE) {
                // 暂停中也要中断当前任务
                status = Status.INTERRUPT;
                synchronized (pauseLocker) {
                    pauseLocker.notifyAll();
                }
            }
            if (isPeriodical) {
                // 周期任务移除定时
                if (scheduledTask != null) {
                    // cancel(false) stops future firings without interrupting one already running;
                    // that run ends at its next pauseInterruptHandle check.
                    scheduledTask.cancel(false);
                    scheduledTask = null;
                }
            }
            status = Status.INTERRUPT;
            // interruptAt starts the service's three-minute countdown from INTERRUPT to DIED.
            interruptAt = Time.now();
            onInterrupt();
        } else {
            throw new TimiException(TimiCode.RESULT_BAD, "can not interrupt this task");
        }
    }

    /**
     * 开始任务
     */
    protected abstract void run() throws Exception;

    /**
     * 是否暂停
     *
     * @return true 暂停中
     */
    protected boolean isPause() {
        return status == Status.PAUSE;
    }

    /**
     * 是否中断
     *
     * @return true 中断
     */
    protected boolean isInterrupt() {
        return status == Status.INTERRUPT || status == Status.DIED;
    }

    /**
     * 暂停中断处理
     */
    protected void pauseInterruptHandle() throws InterruptedException {
        // Every call sleeps 700 ms first, so a run of 100 steps that checks once per step spends
        // at least 70 s sleeping.
        Thread.sleep(700);
        // 暂停
        if (isPause()) {
            // 等待
            synchronized (pauseLocker) {
                // Blocks until start() or interrupt() clears the pause and calls notifyAll.
                while (isPause()) {
                    pauseLocker.wait();
                }
            }
            // RUNNING is restored only when the worker was woken by start rather than interrupt.
            // For a periodic task this turns the WAITING that start set back into RUNNING.
            if (!isInterrupt()) {
                status = Status.RUNNING;
            }
        }
        if (isInterrupt()) {
            // 手动抛出中断异常
            throw TimiCode.ERROR_SERVICE_OFF.toException();
        }
    }

    /**
     * The hooks run after the status change, on the thread that called start, pause or interrupt;
     * they do nothing by default.
     */
    protected void onStart() {
    }

    protected void onPause() {
    }

    protected void onInterrupt() {
    }

    /**
     * 记录信息日志
     *
     * @param level 日志等级
     * @param log   日志
     */
    @SuppressWarnings("ImplicitArrayToString")
    protected void log(Level level, String log) {
        // The text goes to the class logger at info level whatever level is passed. level only
        // labels the buffered line, which holds the formatted time, the level in brackets, a space
        // and the text, for example "[WARN] disk full".
        AbstractAsyncTask.log.info(log);
        logBuffer.append(Time.longLog.format(Time.now())).append('[').append(level).append(']').append(' ').append(log).append('\n');
    }

    /**
     * 记录异常日志
     *
     * @param e 异常
     */
    @SuppressWarnings("ImplicitArrayToString")
    protected void log(Throwable e) {
        AbstractAsyncTask.log.error(e.getMessage(), e);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PrintWriter buffers its output, so flush must run before baos is read.
        PrintWriter writer = new PrintWriter(baos);
        e.printStackTrace(writer);
        writer.flush();
        // append(baos) uses ByteArrayOutputStream.toString, which decodes the trace with the
        // platform charset.
        logBuffer.append(Time.longLog.format(Time.now())).append("[ERROR]").append(' ').append(baos).append('\n');
    }
}
