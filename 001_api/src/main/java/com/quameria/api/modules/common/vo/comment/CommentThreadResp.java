package com.quameria.api.modules.common.vo.comment;

import com.fasterxml.jackson.annotation.JsonView;
import com.quameria.api.modules.common.entity.Comment;
import com.quameria.spring.util.ResponseView;

import java.util.List;

import lombok.Data;

/**
 * 楼中楼级别（类线程）的评论回复结构
 *
 * <pre>
 * 楼中楼
 *  ├── 根评论 root
 *  ├── 回复总数 replyTotal
 *  └── 回复列表 replyList
 * </pre>
 *
 * @see CommentNodeResp
 */
@Data
public class CommentThreadResp {

    /** 根评论 */
    @JsonView(ResponseView.Public.class)
    private Comment root;

    /** 回复总数 */
    @JsonView(ResponseView.Public.class)
    private Long replyTotal;
    /** 回复列表 */
    @JsonView(ResponseView.Public.class)
    private List<Comment> replyList;
}
