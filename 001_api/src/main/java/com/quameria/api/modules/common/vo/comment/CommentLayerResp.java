/*
 * One page of comments for a layer: total is the overall count and list the Comment objects, both
 * in the public JSON view.
 */
package com.quameria.api.modules.common.vo.comment;

import com.fasterxml.jackson.annotation.JsonView;
import com.quameria.api.modules.common.entity.Comment;
import com.quameria.spring.util.ResponseView;

import java.util.List;

import lombok.Data;

@Data
public class CommentLayerResp {

    /** 总数 */
    @JsonView(ResponseView.Public.class)
    private Long total;

    @JsonView(ResponseView.Public.class)
    private List<Comment> list;
}
