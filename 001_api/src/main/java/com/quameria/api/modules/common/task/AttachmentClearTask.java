/*
 * Runs once a day at 01:00 through Spring scheduling, asks AttachmentService for the attachments
 * due for destruction and destroys each one by ID. A failure on one attachment is logged and the
 * loop moves on. A failure while fetching the list is caught by the outer handler, so no exception
 * escapes the scheduled method.
 */
package com.quameria.api.modules.common.task;

import com.quameria.api.modules.common.entity.Attachment;
import com.quameria.api.modules.common.service.AttachmentService;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;

/**
 * <p>ProjectName:    api</p>
 * <p>Description:    附件清理任务，清理需要销毁的附件资源</p>
 *
 */
@Configuration
@EnableScheduling
@Slf4j
@RequiredArgsConstructor
public class AttachmentClearTask {

    private final AttachmentService attachmentService;

    @Scheduled(cron = "0 0 1 * * ?")
    public void run() {
        log.info("start clear expired attachments");
        try {
            // 获取所有需要清理的附件信息
            List<Attachment> needDestroyList = attachmentService.listNeedDestroy();
            if (needDestroyList.isEmpty()) {
                log.info("nothing attachment need clear");
                return;
            }
            // Each destroy call has its own try/catch, so one bad attachment does not stop the
            // rest from being cleared.
            for (Attachment attach : needDestroyList) {
                try {
                    attachmentService.destroy(attach.getId());
                    log.info("clear attachment success: id[{}]", attach.getId());
                } catch (Exception e) {
                    log.error("clear attachment error: id[{}]", attach.getId(), e);
                }
            }
            log.info("end clear expired attachments");
        } catch (Exception e) {
            log.error("attachment clear task error", e);
        }
    }
}
