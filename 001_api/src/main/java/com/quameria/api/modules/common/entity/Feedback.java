/*
 * Feedback entity linking a submitted content article and a reply article by ID, with status,
 * module, submitter and reply details. The @Transient content and response fields hold the two
 * Article objects for those IDs.
 */
package com.quameria.api.modules.common.entity;

import com.quameria.api.bean.ModuleCode;
import com.quameria.spring.annotation.table.Transient;
import com.quameria.spring.entity.UUIDEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 反馈
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class Feedback extends UUIDEntity {

    /** 内容文章 ID */
    protected String contentId;

    /** 回复文章 ID */
    protected String responseId;

    protected Status status;

    protected ModuleCode module;

    protected String ip;

    protected String userId;

    /** 回复者 */
    protected String respondedBy;

    protected Long respondedAt;

    @Transient
    protected Article content;

    @Transient
    protected Article response;

    /**
     * 状态
     */
    public enum Status {

        /** 待回复 */
        PENDING,

        /** 已回复 */
        REPLIED
    }
}
