/*
 * Article entity extending UUIDEntity, with title, content and Integer like and read counters,
 * which are null until set, plus a @Transient attachment list.
 */
package com.quameria.api.modules.common.entity;

import com.quameria.spring.annotation.table.Transient;
import com.quameria.spring.entity.UUIDEntity;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 文章
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class Article extends UUIDEntity {

    protected String title;

    protected String content;

    /** 点赞数 */
    protected Integer likes;

    /** 阅读数 */
    protected Integer reads;

    /** 附件，可带临时文件 ID */
    @Transient
    protected List<Attachment> attachmentList;
}
