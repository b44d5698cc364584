/*
 * Top-level comment request; bizType, bizId and content must be non-blank, while userId and
 * userNick may be left empty.
 */
package com.quameria.api.modules.common.vo.comment;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;

/**
 * 创建层主评论请求
 */
@Data
public class CommentCreateReq {

    @NotBlank
    private String bizType;

    @NotBlank
    private String bizId;

    private String userId;

    private String userNick;

    @NotBlank
    private String content;
}
