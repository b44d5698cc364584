/*
 * Registers a trigger that fires at second 0 of every minute. On each tick it walks all mirror
 * rows, and for each enabled mirror that is due and not already syncing, it hands the mirror
 * bean's sync0 to the thread pool. The fields lastSyncAt and status on the bean, written both here
 * and by sync0, are what stop a mirror from being started twice or too early.
 */
package com.quameria.api.modules.mirror;

import com.quameria.api.TimiServerAPI;
import com.quameria.api.modules.mirror.entity.Mirror;
import com.quameria.api.modules.mirror.service.MirrorService;
import com.quameria.java.TimiJava;
import com.quameria.utils.Time;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.aop.framework.AopProxyUtils;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class MirrorSyncTask implements SchedulingConfigurer, TimiJava {

    private final MirrorService service;
    private final ThreadPoolTaskExecutor threadPoolTaskExecutor;

    @Override
    public void configureTasks(ScheduledTaskRegistrar taskRegistrar) {
        taskRegistrar.addTriggerTask(() -> {
            for (Mirror mirror : service.list()) {
                // The row's bean column names the Spring bean. A name with no matching bean makes
                // getBean throw, which ends that tick's loop.
                AbstractMirror bean = TimiServerAPI.applicationContext.getBean(mirror.getBean(), AbstractMirror.class);
                // sync0 runs through the transaction proxy, while status and lastSyncAt live on the
                // bean behind it.
                AbstractMirror target = (AbstractMirror) AopProxyUtils.getSingletonTarget(bean);
                // period is in minutes, the tick of this trigger, counted from the row's last sync or
                // the bean's last attempt, whichever is later.
                long lastSyncAt = Math.max(target.lastSyncAt, TimiJava.defaultIfNull(mirror.getLastSyncAt(), -1L));
                // Example: with lastSyncAt at 1,000,000 ms and a period of 5, the mirror is due
                // from 1,300,000 ms. When both sources are -1, it is due at once.
                if (mirror.isEnable() && target.status != AbstractMirror.Status.SYNCING
                        && lastSyncAt + mirror.getPeriod() * 60000L <= Time.now()) {
                    // status is set on the scheduler thread before the task is submitted, so the
                    // next tick skips this mirror even if the worker has not started yet.
                    target.status = AbstractMirror.Status.SYNCING;
                    // The call goes through bean, the proxy, so the @Transactional on sync0 takes
                    // effect.
                    threadPoolTaskExecutor.execute(() -> bean.sync0(mirror));
                }
            }
        }, triggerContext -> new CronTrigger("0 * * * * ?").nextExecution(triggerContext));
    }
}
