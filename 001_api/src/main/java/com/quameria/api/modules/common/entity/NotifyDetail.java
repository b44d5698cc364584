/*
 * Stores one delivery of a notification to a single recipient: the channel, subject, content and
 * arguments, sender and recipient, send time, retry count, timeout, result text, status and read
 * time. JSON views show the template ID, retry count, timeout and result text only in the admin
 * view, and every other stored field in the public view. The related Notify and the sender and
 * recipient users are marked @Transient, so they are attached after loading rather than stored
 * with the row. MsgType links each channel to the Spring bean class of its queue service.
 */
package com.quameria.api.modules.common.entity;

import com.fasterxml.jackson.annotation.JsonView;
import com.quameria.api.TimiServerAPI;
import com.quameria.api.modules.common.service.BaseQueueService;
import com.quameria.api.modules.common.service.HTTPQueueService;
import com.quameria.api.modules.common.service.MailQueueService;
import com.quameria.api.modules.common.service.SmsQueueService;
import com.quameria.api.modules.common.service.WechatQueueService;
import com.quameria.api.modules.user.entity.User;
import com.quameria.spring.annotation.table.Transient;
import com.quameria.spring.entity.UUIDEntity;
import com.quameria.spring.util.ResponseView;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 通知详情实体
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class NotifyDetail extends UUIDEntity {

    /**
     * 通知 ID
     */
    @JsonView(ResponseView.Public.class)
    private String notifyId;

    /**
     * 消息类型详情，参考 {@link MsgType}
     */
    @JsonView(ResponseView.Public.class)
    private MsgType msgType;

    /**
     * 模版 ID
     */
    @JsonView(ResponseView.Admin.class)
    private String templateId;

    /**
     * 消息标题，如邮件标题
     */
    @JsonView(ResponseView.Public.class)
    private String subject;

    /**
     * 发送内容
     */
    @JsonView(ResponseView.Public.class)
    private String data;

    /**
     * 参数值
     */
    @JsonView(ResponseView.Public.class)
    private String args;

    /**
     * 发送自
     */
    @JsonView(ResponseView.Public.class)
    private String sendFrom;

    /**
     * 发送到
     */
    @JsonView(ResponseView.Public.class)
    private String sendTo;

    /**
     * 发送时间
     */
    @JsonView(ResponseView.Public.class)
    private Long sendAt;

    /**
     * 已重试次数
     */
    @JsonView(ResponseView.Admin.class)
    private Integer retry;

    /**
     * 超时时间
     */
    @JsonView(ResponseView.Admin.class)
    private Long timeoutAt;

    /**
     * 返回结果
     */
    @JsonView(ResponseView.Admin.class)
    private String resultDesc;

    /**
     * 状态，参考 {@link Status}
     */
    @JsonView(ResponseView.Public.class)
    private Status status;

    /**
     * 已读时间
     */
    @JsonView(ResponseView.Public.class)
    private Long readAt;

    /* 通知详情 */

    @Transient
    protected Notify notify;

    /* 发送来源用户详情 */

    @Transient
    protected User fromUser;

    /* 目标用户详情 */

    @Transient
    protected User toUser;

    /**
     * 消息类型
     */
    @AllArgsConstructor
    public enum MsgType {

        /**
         * INTERNAL is the only type without a queue service class, so isQueue returns false for
         * it; SMS, MAIL, HTTP and WECHAT each name the queue service bean for their channel.
         */
        INTERNAL(null),
        SMS(SmsQueueService.class),
        MAIL(MailQueueService.class),
        HTTP(HTTPQueueService.class),
        WECHAT(WechatQueueService.class);

        /**
         * The Lombok all-args constructor sets this from each constant's argument.
         */
        private final Class<? extends BaseQueueService<?>> queueServiceClass;

        public BaseQueueService<?> getService() {
            // Looks the bean up by class in the application context that TimiServerAPI holds in a
            // static field, so that context must be set before this call.
            return TimiServerAPI.applicationContext.getBean(queueServiceClass);
        }

        public boolean isQueue() {
            // Returns true for SMS, MAIL, HTTP and WECHAT.
            return queueServiceClass != null;
        }
    }

    /**
     * 状态
     */
    public enum Status {

        /** 待处理 */
        WAITING,

        /** 已处理 */
        REMINDED,

        /** 超时失效 */
        TIMEOUT,

        /** 已撤回 */
        CANCEL,

        /** 执行失败 */
        FAIL
    }
}
