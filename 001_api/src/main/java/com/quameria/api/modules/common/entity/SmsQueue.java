/*
 * An SMS queue entry, built from a notification detail along with its template ID.
 */
package com.quameria.api.modules.common.entity;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class SmsQueue extends BaseQueueEntity {

    protected String templateId;

    public SmsQueue(NotifyDetail detail) {
        super(detail);
        // Keeps the detail's template reference.
        this.templateId = detail.getTemplateId();
    }
}
