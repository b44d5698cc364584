package com.quameria.api.modules.common.service;

import com.quameria.api.modules.common.entity.WechatQueue;

/**
 * 微信消息队列
 */
public interface WechatQueueService extends BaseQueueService<WechatQueue> {

}
