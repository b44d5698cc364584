/*
 * Base record for a send queue, copying delivery fields from a NotifyDetail into its own auto-UUID
 * identified row. It also marks itself as creatable and destroyable for the framework's entity
 * contracts.
 */
package com.quameria.api.modules.common.entity;

import com.quameria.spring.annotation.table.AutoUUID;
import com.quameria.spring.annotation.table.Id;
import com.quameria.spring.entity.Creatable;
import com.quameria.spring.entity.Destroyable;
import com.quameria.spring.entity.IDEntity;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 队列实体基类
 *
 */
@Data
@NoArgsConstructor
public class BaseQueueEntity implements IDEntity<String>, Creatable, Destroyable {

    @Id
    @AutoUUID
    protected String id;

    /**
     * 通知实体 Id
     */
    protected String notifyDetailId;

    /**
     * 自定义数据
     */
    protected String data;

    /**
     * 参数
     */
    protected String args;

    /**
     * 接收者, 如电话/邮箱/用户 Id
     */
    protected String sendTo;

    /**
     * 计划发送时间
     */
    protected Long sendAt;

    /**
     * 重试次数
     */
    protected Integer retry;

    /**
     * 超时时间
     */
    protected Long timeoutAt;

    /**
     * 创建时间
     */
    protected Long createdAt;

    /**
     * Copies the detail's id, payload, recipient, schedule, retry count and timeout; id and
     * createdAt are left unset here, and a null detail throws NullPointerException.
     */
    public BaseQueueEntity(NotifyDetail notifyDetail) {
        notifyDetailId = notifyDetail.getId();
        data = notifyDetail.getData();
        args = notifyDetail.getArgs();
        sendTo = notifyDetail.getSendTo();
        sendAt = notifyDetail.getSendAt();
        retry = notifyDetail.getRetry();
        timeoutAt = notifyDetail.getTimeoutAt();
    }

}
