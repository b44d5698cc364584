/*
 * Diary entry entity with a title and content; equality also compares the inherited entity fields.
 */
package com.quameria.api.modules.journal.entity;

import com.quameria.spring.entity.UUIDEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 日记
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class Journal extends UUIDEntity {

    private String title;

    private String content;
}
