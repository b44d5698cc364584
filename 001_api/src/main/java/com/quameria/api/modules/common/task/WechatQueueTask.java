package com.quameria.api.modules.common.task;

/**
 * <p>ProjectName:    api</p>
 * <p>Description:    微信消息队列任务</p>
 *
 */
public class WechatQueueTask {

    // TODO 微信消息队列任务
}
