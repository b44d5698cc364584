/*
 * Journal payload extended with string tempFileIds, tagged with the table Transient annotation;
 * equals and hashCode include the inherited Journal fields.
 */
package com.quameria.api.modules.journal.vo.journal;

import com.quameria.api.modules.journal.entity.Journal;
import com.quameria.spring.annotation.table.Transient;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class JournalRequest extends Journal {

    @Transient
    private String[] tempFileIds;
}
