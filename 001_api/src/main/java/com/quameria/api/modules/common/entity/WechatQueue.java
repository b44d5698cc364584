/*
 * A WeChat queue entry; its constructor only passes the notification detail on to the base queue
 * entity.
 */
package com.quameria.api.modules.common.entity;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class WechatQueue extends BaseQueueEntity {

    public WechatQueue(NotifyDetail detail) {
        super(detail);
    }
}
