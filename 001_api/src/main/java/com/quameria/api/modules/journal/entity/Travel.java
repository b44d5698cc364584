/*
 * Trip entity with a non-blank title under bean validation, free content and a status; equality
 * includes the inherited entity fields.
 */
package com.quameria.api.modules.journal.entity;

import com.quameria.spring.entity.UUIDEntity;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 旅行
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class Travel extends UUIDEntity {

    @NotBlank
    private String title;

    private String content;

    /**
     * May be null, since nothing here sets a default.
     */
    private Status status;

    public enum Status {

        /** 计划中 */
        PLANNING,

        /** 旅行中 */
        TRAVELING,

        /** 已结束 */
        FINISHED
    }
}
