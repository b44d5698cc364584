package com.quameria.api.modules.common.service;

import com.quameria.api.modules.common.entity.HTTPQueue;

/**
 * HTTP 通知队列
 */
public interface HTTPQueueService extends BaseQueueService<HTTPQueue> {

}
