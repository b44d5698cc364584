/*
 * Exposes HTTP endpoints for comments: creating top-level comments and replies, deleting, liking,
 * and several read layouts (flat, nested, layered and a single-comment tree), all delegated to
 * CommentService. Create and reply both build a Comment entity from the request, stamp it with the
 * caller's IP, persist it, and then reload it through detailTree, so each response has the same
 * shape as a read. The read endpoints take an optional currentUserId and an offset that defaults
 * to 0, and pass both through unchanged. Responses are serialized with Jackson's Public view.
 */
package com.quameria.api.modules.common.controller;

import com.fasterxml.jackson.annotation.JsonView;
import com.quameria.api.modules.common.entity.Comment;
import com.quameria.api.modules.common.service.CommentService;
import com.quameria.api.modules.common.vo.comment.CommentCreateReq;
import com.quameria.api.modules.common.vo.comment.CommentLayerQueryReq;
import com.quameria.api.modules.common.vo.comment.CommentLayerResp;
import com.quameria.api.modules.common.vo.comment.CommentNodeResp;
import com.quameria.api.modules.common.vo.comment.CommentReplyReq;
import com.quameria.api.modules.common.vo.comment.CommentThreadResp;
import com.quameria.api.modules.common.vo.comment.FlatCommentListResp;
import com.quameria.api.modules.common.vo.comment.NestedCommentListResp;
import com.quameria.api.modules.user.entity.UserBehaviorRecord;
import com.quameria.api.modules.user.service.UserLoginService;
import com.quameria.spring.TimiSpring;
import com.quameria.spring.annotation.AOPLog;
import com.quameria.spring.annotation.RequestRateLimit;
import com.quameria.spring.bean.Page;
import com.quameria.spring.bean.PageResult;
import com.quameria.spring.util.ResponseView;

import jakarta.validation.Valid;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RequiredArgsConstructor

@Slf4j
@Validated
@RestController
@RequestMapping("/comment")
public class CommentController {

    /**
     * Does all storage and query work; this controller only maps request fields onto it.
     */
    private final CommentService service;
    /**
     * Used only by delete, to get the id of the logged-in user.
     */
    private final UserLoginService userLoginService;

    /**
     * 创建层主评论
     */
    @AOPLog
    @JsonView(ResponseView.Public.class)
    @RequestRateLimit
    @PostMapping("/create")
    public Comment create(@RequestBody @Valid CommentCreateReq req) {
        // The IP comes from the servlet request, never from the body, and user id and nickname are
        // copied from the body as sent.
        Comment entity = new Comment();
        entity.setBizType(req.getBizType());
        entity.setBizId(req.getBizId());
        entity.setUserId(req.getUserId());
        entity.setUserNick(req.getUserNick());
        entity.setContent(req.getContent());
        entity.setIp(TimiSpring.getRequestIP());
        service.create(entity);
        // entity.getId() is read only after service.create, so by this point the id must have been
        // set on this same instance.
        return service.detailTree(entity.getId(), req.getUserId());
    }

    /**
     * 回复评论
     */
    @AOPLog
    @JsonView(ResponseView.Public.class)
    @RequestRateLimit
    @PostMapping("/reply")
    public Comment reply(@RequestBody @Valid CommentReplyReq req) {
        // A reply sets parentId instead of bizType and bizId, so on this entity the business
        // fields stay unset.
        Comment entity = new Comment();
        entity.setParentId(req.getParentId());
        entity.setUserId(req.getUserId());
        entity.setUserNick(req.getUserNick());
        entity.setContent(req.getContent());
        entity.setIp(TimiSpring.getRequestIP());
        service.create(entity);
        // Reloaded through detailTree, like create, so a reply returns the same tree form as
        // /detail/tree.
        return service.detailTree(entity.getId(), req.getUserId());
    }

    /**
     * Deletion is limited to comments owned by the logged-in user: the owner id comes from the
     * login service, not from a request parameter.
     */
    @AOPLog
    @RequestRateLimit
    @PostMapping("/delete")
    public void delete(@RequestParam String id) {
        service.deleteOwned(id, userLoginService.getRequireLoginUserId());
    }

    /**
     * 点赞
     */
    @AOPLog
    @RequestRateLimit
    @PostMapping("/like")
    public void like(@RequestParam String commentId, @RequestParam String userId) {
        // Unlike delete, the user id for liking is taken from the request parameter rather than
        // from the login session.
        service.like(commentId, userId);
    }

    /**
     * 取消点赞
     */
    @AOPLog
    @RequestRateLimit
    @PostMapping("/unlike")
    public void unlike(@RequestParam String commentId, @RequestParam String userId) {
        service.unlike(commentId, userId);
    }

    /**
     * 用户已点赞评论
     *
     * @param page 分页参数
     * @return 已点赞评论列表和分页参数
     */
    @JsonView(ResponseView.Public.class)
    @RequestRateLimit
    @PostMapping("/like/list")
    public PageResult<UserBehaviorRecord> listLikedRecord(@RequestBody Page<UserBehaviorRecord> page, @RequestParam String userId) {
        // Returns behavior records for the given userId, one page at a time, using the paging
        // fields of the request body.
        return service.listLikedRecord(page, userId);
    }

    /**
     * 拉平式评论区：获取顶层评论列表
     */
    @JsonView(ResponseView.Public.class)
    @RequestRateLimit
    @GetMapping("/flat/list")
    public FlatCommentListResp listFlatRoot(@RequestParam String bizType, @RequestParam String bizId, @RequestParam(defaultValue = "0") int offset,
                                            @RequestParam(required = false) String currentUserId) {
        // bizType is a plain String here, not the Attachment.BizType enum used elsewhere; offset
        // defaults to 0, and currentUserId is null when omitted.
        return service.listFlatRoot(bizType, bizId, offset, currentUserId);
    }

    /**
     * 拉平式回复：展开某评论线程的回复
     */
    @JsonView(ResponseView.Public.class)
    @RequestRateLimit
    @GetMapping("/flat/thread")
    public CommentThreadResp getFlatThread(@RequestParam String commentId, @RequestParam(defaultValue = "0") int offset,
                                           @RequestParam(required = false) String currentUserId) {
        // offset moves through the replies of one thread, starting at 0 when the parameter is
        // omitted.
        return service.getUserThread(commentId, offset, currentUserId);
    }

    /**
     * 嵌套式评论区：获取顶层评论列表
     */
    @JsonView(ResponseView.Public.class)
    @RequestRateLimit
    @GetMapping("/nested/list")
    public NestedCommentListResp listNestedRoot(@RequestParam String bizType, @RequestParam String bizId,
                                                @RequestParam(defaultValue = "0") int offset, @RequestParam(required = false) String currentUserId) {
        return service.listNestedRoot(bizType, bizId, offset, currentUserId);
    }

    /**
     * 嵌套式获取单条评论详情
     */
    @JsonView(ResponseView.Public.class)
    @RequestRateLimit
    @GetMapping("/nested/detail")
    public CommentNodeResp getNestedDetail(@RequestParam String commentId, @RequestParam(required = false) String currentUserId) {
        // currentUserId may be null; it is passed through unchanged.
        return service.getUserNode(commentId, currentUserId);
    }

    /**
     * 嵌套式展开子评论
     */
    @JsonView(ResponseView.Public.class)
    @RequestRateLimit
    @GetMapping("/nested/children")
    public CommentLayerResp getNestedChildren(@RequestParam String commentId, @RequestParam(defaultValue = "0") int offset,
                                              @RequestParam(required = false) String currentUserId) {
        // Loads the next set of child comments under commentId, beginning at offset, which
        // defaults to 0.
        return service.getUserChildren(commentId, offset, currentUserId);
    }

    /**
     * Layered listing driven by a JSON request body; currentUserId is optional and stays outside
     * the body as a query parameter.
     */
    @JsonView(ResponseView.Public.class)
    @RequestRateLimit
    @PostMapping("/layer/list")
    public CommentLayerResp listLayer(@RequestBody CommentLayerQueryReq req, @RequestParam(required = false) String currentUserId) {
        return service.listSdkLayer(req, currentUserId);
    }

    /**
     * Returns one comment as a tree, by the same service call that create and reply use to build
     * their responses.
     */
    @JsonView(ResponseView.Public.class)
    @RequestRateLimit
    @GetMapping("/detail/tree")
    public Comment detailTree(@RequestParam String id, @RequestParam(required = false) String currentUserId) {
        return service.detailTree(id, currentUserId);
    }
}
