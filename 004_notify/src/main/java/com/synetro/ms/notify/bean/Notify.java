/*
 * Mutable notification record: business type, the reminded type and id, args, creator, a Long
 * creation time and its delivery details.
 */
package com.synetro.ms.notify.bean;

import java.util.List;

import lombok.Data;

/**
 * 通知
 */
@Data
public class Notify {

    private String id;

    private String bizType;

    private String bizRemindedType;

    private String bizRemindedId;

    private String args;

    private String createdBy;

    private Long createdAt;

    private List<NotifyDetail> detailList;
}
