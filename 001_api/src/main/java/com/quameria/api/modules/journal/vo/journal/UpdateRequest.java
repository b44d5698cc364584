/*
 * Journal payload for updates, adding string tempFileIds and Long attachmentIds, both tagged
 * Transient; equals and hashCode also compare the inherited Journal fields.
 */
package com.quameria.api.modules.journal.vo.journal;

import com.quameria.api.modules.journal.entity.Journal;
import com.quameria.spring.annotation.table.Transient;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class UpdateRequest extends Journal {

    @Transient
    private String[] tempFileIds;

    @Transient
    private Long[] attachmentIds;
}
