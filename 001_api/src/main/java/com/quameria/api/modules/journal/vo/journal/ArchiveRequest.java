/*
 * Journal payload extended with Long thumbIds; equals and hashCode also compare the inherited
 * Journal fields.
 */
package com.quameria.api.modules.journal.vo.journal;

import com.quameria.api.modules.journal.entity.Journal;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class ArchiveRequest extends Journal {

    private Long[] thumbIds;
}
