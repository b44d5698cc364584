/*
 * Enables annotation-driven scheduling and exposes a ScheduledTaskRegistrar that code can inject
 * to register tasks at runtime.
 */
package com.quameria.api.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;

/**
 * 可在运行时登记定时任务的注册器（scheduleCronTask 立即生效）
 */
@Configuration
@EnableScheduling
public class SchedulingConfig {

    @Bean
    public ScheduledTaskRegistrar scheduledTaskRegistrar(TaskScheduler taskScheduler) {
        ScheduledTaskRegistrar registrar = new ScheduledTaskRegistrar();
        // Handing it the context's TaskScheduler means registered tasks run on that shared
        // scheduler.
        registrar.setTaskScheduler(taskScheduler);
        return registrar;
    }
}
