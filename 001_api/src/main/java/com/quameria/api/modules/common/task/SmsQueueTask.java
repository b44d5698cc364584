/*
 * Registers a cron-triggered job that drains the SMS queue through SmsQueueService, but only if
 * SMS is enabled in NotifyQueueConfig when the scheduler is configured. That check is not repeated
 * after registration.
 */
package com.quameria.api.modules.common.task;

import com.quameria.api.modules.common.config.NotifyQueueConfig;
import com.quameria.api.modules.common.service.SmsQueueService;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.stereotype.Service;

/**
 * <p>ProjectName:    api</p>
 * <p>Description:    短信出口队列任务</p>
 *
 */
@Service
@Slf4j
@RequiredArgsConstructor
public class SmsQueueTask implements SchedulingConfigurer {

    private final NotifyQueueConfig config;
    private final SmsQueueService service;

    /**
     * Set while invokeQueue runs, and cleared in finally even if it throws; a trigger that finds
     * it set skips that run instead of overlapping.
     */
    private boolean running;

    @Override
    public void configureTasks(ScheduledTaskRegistrar taskRegistrar) {
        if (!config.getSms().isEnable()) {
            log.warn("短信队列任务已禁用");
            return;
        }
        // The cron string is read from config each time the next run is computed, not once at
        // registration.
        taskRegistrar.addTriggerTask(() -> {
            if (running) {
                log.info("短信队列任务正在运行，跳过本次执行");
                return;
            }
            running = true;
            try {
                service.invokeQueue();
            } finally {
                running = false;
            }
        }, triggerContext -> new CronTrigger(config.getSms().getCron()).nextExecution(triggerContext));
    }
}
