/*
 * Paged query for one comment layer; offset and limit are boxed and may be null.
 */
package com.quameria.api.modules.common.vo.comment;

import lombok.Data;

/**
 * 指定层级评论查询，parentId 为空时查询顶层
 */
@Data
public class CommentLayerQueryReq {

    private String bizType;

    private String bizId;

    private String parentId;

    private Integer offset;

    private Integer limit;
}
