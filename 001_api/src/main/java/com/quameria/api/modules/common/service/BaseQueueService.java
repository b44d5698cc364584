package com.quameria.api.modules.common.service;

import com.quameria.api.modules.common.entity.BaseQueueEntity;
import com.quameria.api.modules.common.entity.NotifyDetail;

/**
 * 信息推送基础服务接口
 */
public interface BaseQueueService<T extends BaseQueueEntity> {

    /**
     * 初始化通知队列
     *
     * @param notifyDetail 通知详情信息
     */
    void createQueue(NotifyDetail notifyDetail);

    /**
     * 销毁通知详情对应的通知队列
     *
     * @param notifyDetail 通知详情信息
     */
    void destroyQueue(NotifyDetail notifyDetail);

    /**
     * 发送全部待处理通知队列
     */
    void invokeQueue();

    /**
     * 发送通知
     *
     * @param queue 队列信息
     */
    void send(T queue);
}
