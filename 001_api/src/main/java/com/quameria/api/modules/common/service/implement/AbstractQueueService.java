/*
 * Runs the shared send pipeline for channel notification queues. Subclasses supply a mapper over
 * their queue rows, a channel config, a recipient check and the actual doSend. invokeQueue passes
 * each ready row through send. send loads the owning NotifyDetail, checks timeout, recipient and
 * whether the channel is enabled, and stores the outcome on the detail. It then deletes the row,
 * or lowers its retry count and saves it.
 */
package com.quameria.api.modules.common.service.implement;

import com.quameria.api.modules.common.config.NotifyQueueConfig;
import com.quameria.api.modules.common.entity.BaseQueueEntity;
import com.quameria.api.modules.common.entity.NotifyDetail;
import com.quameria.api.modules.common.mapper.BaseQueueMapper;
import com.quameria.api.modules.common.service.BaseQueueService;
import com.quameria.api.modules.common.service.NotifyDetailService;
import com.quameria.java.TimiJava;
import com.quameria.java.bean.timi.TimiCode;
import com.quameria.java.bean.timi.TimiException;
import com.quameria.utils.Time;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * T is the channel's queue row type and C its config section. createQueue is left to subclasses
 * along with the abstract hooks.
 */
@Slf4j
public abstract class AbstractQueueService<T extends BaseQueueEntity, C extends NotifyQueueConfig.Queue> implements BaseQueueService<T> {

    private NotifyDetailService notifyDetailService;

    /**
     * Injected through this private setter rather than the constructor, so the field stays null
     * until Spring wires the bean.
     */
    @Autowired
    private void setNotifyDetailService(NotifyDetailService notifyDetailService) {
        this.notifyDetailService = notifyDetailService;
    }

    protected abstract BaseQueueMapper<T> mapper();

    protected abstract C config();

    /**
     * Should throw for an unusable recipient. A TimiException with code IGNORE cancels the detail,
     * and any other exception marks it FAIL.
     */
    protected abstract void validateSendTo(String sendTo);

    @Override
    public void destroyQueue(NotifyDetail notifyDetail) {
        TimiException.required(notifyDetail, "未找到通知详情");
        TimiException.required(notifyDetail.getId(), "未找到通知详情 ID");
        mapper().destroyByNotifyDetailId(notifyDetail.getId());
    }

    @Override
    public void invokeQueue() {
        // Sends one row at a time on the calling thread. Exceptions from the detail lookup or the
        // fallback destroy escape send and stop the loop.
        for (T queue : mapper().listReadyQueue()) {
            send(queue);
        }
    }

    @Override
    public final void send(T queue) {
        TimiException.required(queue, "未找到通知队列");
        NotifyDetail detail = notifyDetailService.get(queue.getNotifyDetailId());
        // A row whose detail no longer exists is dropped without recording anything.
        if (detail == null) {
            mapper().destroy(queue.getId());
            return;
        }
        try {
            long now = Time.now();
            // Set before the checks, so a row kept for retry saves the time of its last attempt
            // whatever the outcome.
            queue.setSendAt(now);
            // Example: with timeoutAt 1000 and now 1500 the detail becomes TIMEOUT. Equal values
            // still send, because the test is strict.
            if (queue.getTimeoutAt() < now) {
                throw new TimiException(TimiCode.RESULT_TIMEOUT, "通知队列已超时");
            }
            validateSendTo(queue.getSendTo());
            // Checked after validateSendTo, so with the channel disabled a bad recipient still
            // fails rather than being cancelled.
            if (!config().isEnable()) {
                throw new TimiException(TimiCode.IGNORE, "通知队列未启用");
            }
            doSend(queue);
            detail.setStatus(NotifyDetail.Status.REMINDED);
        } catch (TimiException e) {
            if (e.getCode() == TimiCode.IGNORE) {
                detail.setStatus(NotifyDetail.Status.CANCEL);
                detail.setResultDesc(e.getMessage());
            } else if (e.getCode() == TimiCode.RESULT_TIMEOUT) {
                detail.setStatus(NotifyDetail.Status.TIMEOUT);
                detail.setResultDesc(e.getMessage());
            } else {
                log.error("处理通知队列失败", e);
                detail.setStatus(NotifyDetail.Status.FAIL);
                detail.setResultDesc(TimiJava.serializeThrowable(e));
            }
        } catch (Exception e) {
            log.error("处理通知队列失败", e);
            detail.setStatus(NotifyDetail.Status.FAIL);
            detail.setResultDesc(TimiJava.serializeThrowable(e));
        } finally {
            try {
                notifyDetailService.update(detail);
                // Any other status, TIMEOUT and FAIL included, keeps the row and lowers retry by
                // one. Example: retry 1 fails and becomes 0, fails again and becomes -1, and the
                // third failure deletes the row. That allows up to retry plus two attempts.
                if (detail.getStatus() == NotifyDetail.Status.REMINDED || detail.getStatus() == NotifyDetail.Status.CANCEL || queue.getRetry() < 0) {
                    mapper().destroy(queue.getId());
                } else {
                    queue.setRetry(queue.getRetry() - 1);
                    mapper().update(queue);
                }
            } catch (Exception e) {
                log.error("通知队列收尾处理失败", e);
                // If saving the outcome fails, the row is deleted rather than left for another
                // pass.
                mapper().destroy(queue.getId());
            }
        }
    }

    /**
     * Channel-specific delivery. Returning normally marks the detail REMINDED, and any exception
     * is turned into a status by send.
     */
    protected abstract void doSend(T queue) throws Exception;
}
