package com.quameria.api.modules.common.entity;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class WechatQueue extends BaseQueueEntity {

    /**
     * Declares no no-arg constructor, unlike SmsQueue, so an instance is built only from a notify
     * detail.
     */
    public WechatQueue(NotifyDetail detail) {
        super(detail);
    }
}
