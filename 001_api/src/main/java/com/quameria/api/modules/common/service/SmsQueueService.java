package com.quameria.api.modules.common.service;

import com.quameria.api.modules.common.entity.SmsQueue;

/**
 * 短信通知队列
 */
public interface SmsQueueService extends BaseQueueService<SmsQueue> {

}
