/*
 * Mail queue entity: besides what BaseQueueEntity takes from a NotifyDetail, it copies the sender
 * and subject from the detail at construction.
 */
package com.quameria.api.modules.common.entity;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class MailQueue extends BaseQueueEntity {

    protected String sendFrom;

    protected String subject;

    public MailQueue(NotifyDetail detail) {
        super(detail);
        this.sendFrom = detail.getSendFrom();
        this.subject = detail.getSubject();
    }
}
