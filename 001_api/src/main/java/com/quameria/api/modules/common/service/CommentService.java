package com.quameria.api.modules.common.service;

import com.quameria.api.modules.common.entity.Comment;
import com.quameria.api.modules.common.vo.comment.CommentLayerQueryReq;
import com.quameria.api.modules.common.vo.comment.CommentLayerResp;
import com.quameria.api.modules.common.vo.comment.CommentNodeResp;
import com.quameria.api.modules.common.vo.comment.CommentThreadResp;
import com.quameria.api.modules.common.vo.comment.FlatCommentListResp;
import com.quameria.api.modules.common.vo.comment.NestedCommentListResp;
import com.quameria.api.modules.user.entity.UserBehaviorRecord;
import com.quameria.spring.bean.Page;
import com.quameria.spring.bean.PageResult;
import com.quameria.spring.service.BaseService;

/**
 * 多层级评论服务
 */
public interface CommentService extends BaseService<Comment, String> {

    /**
     * 点赞评论
     */
    void like(String commentId, String userId);

    /**
     * 取消点赞
     */
    void unlike(String commentId, String userId);

    /**
     * 分页查询评论点赞记录
     */
    PageResult<UserBehaviorRecord> listLikedRecord(Page<UserBehaviorRecord> page, String userId);

    /**
     * 查询根评论平铺分页
     *
     * @param offset        根级分页偏移
     * @param currentUserId 当前用户 ID
     */
    FlatCommentListResp listFlatRoot(String bizType, String bizId, int offset, String currentUserId);

    /**
     * 查询根评论树形分页
     *
     * @param offset        树形分页偏移
     * @param currentUserId 当前用户 ID
     */
    NestedCommentListResp listNestedRoot(String bizType, String bizId, int offset, String currentUserId);

    /**
     * 查询某评论所在的评论串
     */
    CommentThreadResp getUserThread(String commentId, int offset, String userId);

    /**
     * 查询评论中间层级，分页返回同级/子级评论。
     *
     * @param req 中间层级查询参数
     */
    CommentLayerResp listSdkLayer(CommentLayerQueryReq req, String userId);

    /**
     * 查询单个评论节点
     */
    CommentNodeResp getUserNode(String commentId, String userId);

    /**
     * 查询某评论子级评论分页
     *
     * @param offset 分页偏移
     */
    CommentLayerResp getUserChildren(String commentId, int offset, String userId);

    /**
     * 查询多层级树到节点自身。
     */
    Comment detailTree(String commentId, String userId);

    /**
     * 删除本人评论
     */
    void deleteOwned(String commentId, String userId);
}
