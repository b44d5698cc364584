package com.quameria.api.modules.common.service;

import com.quameria.api.modules.common.entity.MailQueue;

/**
 * 邮件通知队列
 */
public interface MailQueueService extends BaseQueueService<MailQueue> {

}
