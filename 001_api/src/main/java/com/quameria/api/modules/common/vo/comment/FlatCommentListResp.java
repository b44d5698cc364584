/*
 * Flat comment listing response with a total count and a list of FlatCommentListItemResp items,
 * both in the public JSON view.
 */
package com.quameria.api.modules.common.vo.comment;

import com.fasterxml.jackson.annotation.JsonView;
import com.quameria.spring.util.ResponseView;

import java.util.List;

import lombok.Data;

@Data
public class FlatCommentListResp {

    /** 总数 */
    @JsonView(ResponseView.Public.class)
    private Long total;

    @JsonView(ResponseView.Public.class)
    private List<FlatCommentListItemResp> list;
}
