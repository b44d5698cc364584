/*
 * Lyric record keyed by UUID through UUIDEntity, holding song, singer, body text, a citation count
 * and the updater's numeric ID.
 */
package com.quameria.api.modules.lyric.entity;

import com.quameria.spring.annotation.table.PageIgnore;
import com.quameria.spring.entity.UUIDEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 歌词
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class Lyric extends UUIDEntity {

    private String song;
    private String singer;

    @PageIgnore
    private String content;
    private Long citations;
    private Long updatedBy;
}
