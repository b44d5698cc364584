/*
 * One delivery of a notification, linked by notifyId, with message type, template, subject, data,
 * sender, recipient, send and timeout times, retry count, result, status, and read time.
 */
package com.synetro.ms.notify.bean;

import lombok.Data;

/**
 * 通知详情
 */
@Data
public class NotifyDetail {

    private String id;

    private String notifyId;

    private String msgType;

    private String templateId;

    private String subject;

    private String data;

    private String args;

    private String sendFrom;

    private String sendTo;

    private Long sendAt;

    private Integer retry;

    private Long timeoutAt;

    private String resultDesc;

    private String status;

    private Long readAt;

    private Long createdAt;
}
