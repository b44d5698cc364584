/*
 * Reply request; parentId and content must be non-blank, while userId and userNick carry no
 * constraint.
 */
package com.quameria.api.modules.common.vo.comment;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;

/**
 * 回复评论请求
 */
@Data
public class CommentReplyReq {

    @NotBlank
    private String parentId;

    private String userId;

    private String userNick;

    @NotBlank
    private String content;
}
