/*
 * Proposed correction to a lyric, linked by lyricId, recording the new song, singer and content,
 * the requester and their IP, and cancel, approval and rejection timestamps with a rejection
 * reason.
 */
package com.quameria.api.modules.lyric.entity;

import com.quameria.spring.annotation.table.PageIgnore;
import com.quameria.spring.entity.UUIDEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 歌词纠正
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class LyricCorrect extends UUIDEntity {

    private String lyricId;
    private String song;
    private String singer;
    @PageIgnore
    private String content;
    private String requestBy;
    private String requestIP;
    private Long cancelAt;
    private Long approvalAt;
    private Long rejectAt;
    private String rejectReason;

    /**
     * 是否可以撤回
     *
     * @param userID 用户 ID
     * @return true 可以
     */
    public boolean canCancel(String userID) {
        // True only for a saved correction (id set) requested by this user and neither approved
        // nor rejected; e.g. u1's request later rejected gives false for u1. A null requestBy
        // throws here.
        return id != null && requestBy.equals(userID) && approvalAt == null && rejectAt == null;
    }
}
