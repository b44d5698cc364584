package com.quameria.api.modules.common.vo.comment;

import com.fasterxml.jackson.annotation.JsonView;
import com.quameria.api.modules.common.entity.Comment;
import com.quameria.spring.util.ResponseView;

import java.util.List;

import lombok.Data;

/**
 * 评论回显组合结构
 *
 * @see CommentThreadResp
 */
@Data
public class CommentNodeResp {

    /** 评论 */
    @JsonView(ResponseView.Public.class)
    private Comment comment;

    /** 回复总数 */
    @JsonView(ResponseView.Public.class)
    private Long replyTotal;
    /** 回复列表 */
    @JsonView(ResponseView.Public.class)
    private List<Comment> replyList;
}
