package com.quameria.api.modules.common.vo.comment;

import com.fasterxml.jackson.annotation.JsonView;
import com.quameria.api.modules.common.entity.Comment;
import com.quameria.spring.util.ResponseView;

import java.util.List;

import lombok.Data;

/**
 * 平铺样式单列表项
 *
 * <pre>
 * 单个评论列表项目（附回复预览）
 * 楼主
 *  ├── 楼主评论 root
 *  ├── 回复预览总数 replyPreviewTotal
 *  └── 回复预览列表 replyPreviewList
 * </pre>
 *
 * @see com.quameria.api.modules.common.vo.comment.CommentThreadResp
 */
@Data
public class FlatCommentListItemResp {

    /** 楼主评论 */
    @JsonView(ResponseView.Public.class)
    private Comment root;
    /** 回复预览总数 */
    @JsonView(ResponseView.Public.class)
    private Long replyPreviewTotal;
    /** 回复预览列表 */
    @JsonView(ResponseView.Public.class)
    private List<Comment> replyPreviewList;
}
