/*
 * Keeps comments and replies on a business target (bizType plus bizId) as a tree linked by
 * parentId and rootId, with level, reply counts and like counts stored on each row. Creation
 * branches on parentId into a root path and a reply path; replies raise the reply counter on the
 * root and on a non-root direct parent, and deletion gathers the whole subtree from the thread's
 * replies and lowers the same counters. Like and unlike go through behavior records for the user
 * and comment, and likeCount moves only when the record service reports a change. Read methods
 * page comments through the mapper, then run fillUser and fillLiked on each list before returning
 * it.
 */
package com.quameria.api.modules.common.service.implement;

import com.quameria.api.modules.common.entity.Comment;
import com.quameria.api.modules.common.mapper.CommentMapper;
import com.quameria.api.modules.common.service.CommentService;
import com.quameria.api.modules.common.vo.comment.CommentLayerQueryReq;
import com.quameria.api.modules.common.vo.comment.CommentLayerResp;
import com.quameria.api.modules.common.vo.comment.CommentNodeResp;
import com.quameria.api.modules.common.vo.comment.CommentThreadResp;
import com.quameria.api.modules.common.vo.comment.FlatCommentListItemResp;
import com.quameria.api.modules.common.vo.comment.FlatCommentListResp;
import com.quameria.api.modules.common.vo.comment.NestedCommentListResp;
import com.quameria.api.modules.user.entity.User;
import com.quameria.api.modules.user.entity.UserBehaviorRecord;
import com.quameria.api.modules.user.mapper.UserMapper;
import com.quameria.api.modules.user.service.UserBehaviorRecordService;
import com.quameria.java.TimiJava;
import com.quameria.java.bean.timi.TimiException;
import com.quameria.spring.bean.Page;
import com.quameria.spring.bean.PageResult;
import com.quameria.spring.entity.BaseEntity;
import com.quameria.spring.mapper.BaseMapper;
import com.quameria.spring.service.AbstractEntityService;
import com.quameria.utils.Time;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 评论 服务实现
 *
 */
@Slf4j
@Service
@AllArgsConstructor
public class CommentServiceImplement extends AbstractEntityService<Comment, String> implements CommentService {

    /**
     * Page size for user-side pages of root comments, thread replies and child replies, so offset
     * 40 returns items 41 to 60.
     */
    private static final int USER_ROOT_LIMIT = 20;
    /**
     * Number of replies shown as a preview under each root or node, always read from offset 0.
     */
    private static final int USER_REPLY_LIMIT = 6;
    /**
     * Default and upper bound for the SDK layer page size; requested limits are clamped into 1 to
     * 100.
     */
    private static final int SDK_LAYER_LIMIT = 100;
    /**
     * These constants, with the user ID and comment ID, identify the behavior records behind likes
     * and unlikes, and the same values drive recording, cancelling, listing and flag lookups.
     */
    private static final String BEHAVIOR_BIZ_TYPE = "USER";
    private static final String BEHAVIOR_TARGET_TYPE_COMMENT = "COMMENT";
    private static final String BEHAVIOR_ACTION_TYPE_LIKE = "LIKE";
    private static final String BEHAVIOR_ACTION_TYPE_UNLIKE = "UNLIKE";

    private final UserMapper userMapper;
    private final UserBehaviorRecordService userBehaviorRecordService;

    /**
     * Returned by mapper() so inherited get, create, update and delete act on comments; it also
     * supplies the counter updates and thread queries used below.
     */
    private final CommentMapper mapper;

    /**
     * 获取 Mapper
     *
     * @return BaseMapper
     */
    @Override
    protected BaseMapper<Comment, String> mapper() {
        return mapper;
    }

    /**
     * 创建评论或回复
     *
     * @param entity 前端传入评论
     */
    @Override
    @Transactional("timiServerTransactionManager")
    public void create(Comment entity) {
        TimiException.required(entity, "not found entity");
        // An empty parentId marks a new root; any other value makes the entity a reply to that
        // comment, and the reply path takes bizType and bizId from the parent.
        if (TimiJava.isEmpty(entity.getParentId())) {
            createRoot(entity);
        } else {
            createReply(entity, entity.getParentId());
        }
    }

    /**
     * 修改评论展示字段
     *
     * @param comment 前端传入评论
     */
    @Override
    @Transactional("timiServerTransactionManager")
    public void update(Comment comment) {
        TimiException.required(comment, "not found comment");
        TimiException.required(comment.getId(), "not found comment.id");

        Comment dbComment = get(comment.getId());
        TimiException.required(dbComment, "not found comment");

        // Merges onto the stored row: content and ip are replaced only when non-empty, status and
        // isTop only when non-null, and every other stored field, such as counters and tree links,
        // is saved unchanged.
        dbComment.setContent(TimiJava.defaultIfEmpty(comment.getContent(), dbComment.getContent()));
        dbComment.setIp(TimiJava.defaultIfEmpty(comment.getIp(), dbComment.getIp()));
        dbComment.setStatus(TimiJava.defaultIfNull(comment.getStatus(), dbComment.getStatus()));
        dbComment.setIsTop(TimiJava.defaultIfNull(comment.getIsTop(), dbComment.getIsTop()));
        super.update(dbComment);
    }

    /**
     * 删除评论及自己回复
     *
     * @param id 评论 ID
     */
    @Override
    @Transactional("timiServerTransactionManager")
    public void delete(String id) {
        // A null owner skips the ownership check in deleteInternal, so any existing comment can be
        // deleted through this path.
        deleteInternal(id, null);
    }

    /**
     * 点赞评论，重复点赞不重复累计
     *
     * @param commentId 评论 ID
     * @param userId 用户 ID
     */
    @Override
    @Transactional("timiServerTransactionManager")
    public void like(String commentId, String userId) {
        Comment comment = get(commentId);
        TimiException.required(comment, "not found comment");
        TimiException.required(userId, "not found userId");

        // An active UNLIKE by this user on this comment is cancelled first, so a like replaces an
        // earlier unlike.
        userBehaviorRecordService.cancel(BEHAVIOR_BIZ_TYPE, userId, BEHAVIOR_TARGET_TYPE_COMMENT, commentId, BEHAVIOR_ACTION_TYPE_UNLIKE);
        boolean created = createBehaviorRecord(comment, userId, BEHAVIOR_ACTION_TYPE_LIKE);
        // likeCount rises by one only when record returns true; a call for which record returns
        // false leaves the counter as it was.
        if (created) {
            mapper.increaseLikeCount(commentId, 1);
        }
    }

    /**
     * 取消点赞，重复取消不重复递减
     *
     * @param commentId 评论 ID
     * @param userId 用户 ID
     */
    @Override
    @Transactional("timiServerTransactionManager")
    public void unlike(String commentId, String userId) {
        Comment comment = get(commentId);
        TimiException.required(comment, "not found comment");
        TimiException.required(userId, "not found userId");

        // likeCount drops only when an active LIKE was actually cancelled, so repeated unlike
        // calls cannot push it below the number of likes.
        boolean canceled = userBehaviorRecordService.cancel(BEHAVIOR_BIZ_TYPE, userId, BEHAVIOR_TARGET_TYPE_COMMENT, commentId, BEHAVIOR_ACTION_TYPE_LIKE);
        if (canceled) {
            mapper.increaseLikeCount(commentId, -1);
        }
        // An UNLIKE record is written even when the user had no like, and its result is not used.
        createBehaviorRecord(comment, userId, BEHAVIOR_ACTION_TYPE_UNLIKE);
    }

    /**
     * 点赞评论分页列表
     *
     * @param page 分页条件，equalsExample 内置条件会以评论点赞记录为准覆盖
     * @param userId 用户 ID
     * @return 分页结果，包含评论摘要
     */
    @Override
    public PageResult<UserBehaviorRecord> listLikedRecord(Page<UserBehaviorRecord> page, String userId) {
        TimiException.required(userId, "not found userId");
        // A null page becomes a default page; the four fields below then overwrite whatever the
        // caller set for them, while other filter fields in equalsExample are kept.
        if (page == null) {
            page = new Page<>();
        }
        UserBehaviorRecord equalsExample = page.getEqualsExample();
        if (equalsExample == null) {
            equalsExample = new UserBehaviorRecord();
            page.setEqualsExample(equalsExample);
        }
        equalsExample.setBizType(BEHAVIOR_BIZ_TYPE);
        equalsExample.setUserId(userId);
        equalsExample.setTargetType(BEHAVIOR_TARGET_TYPE_COMMENT);
        equalsExample.setActionType(BEHAVIOR_ACTION_TYPE_LIKE);

        PageResult<UserBehaviorRecord> result = userBehaviorRecordService.page(page);
        // Attaches each record's comment after paging, so only the returned page is loaded.
        fillBehaviorRecordComment(result.getList());
        return result;
    }

    /**
     * 用户端根评论平铺列表
     *
     * @param bizType 业务类型
     * @param bizId 业务 ID
     * @param offset 偏移量
     * @param currentUserId 当前用户 ID
     * @return 根评论及 6 条回复预览
     */
    @Override
    public FlatCommentListResp listFlatRoot(String bizType, String bizId, int offset, String currentUserId) {
        TimiException.required(bizType, "not found bizType");
        TimiException.required(bizId, "not found bizId");
        // A negative offset is treated as 0.
        int validOffset = Math.max(offset, 0);

        // Loads at most 20 roots from the offset; the total below is counted separately so the
        // client can page.
        List<Comment> rootList = mapper.selectRootList(bizType, bizId, validOffset, USER_ROOT_LIMIT);
        List<FlatCommentListItemResp> itemList = buildFlatRootPreview(rootList, currentUserId);

        FlatCommentListResp resp = new FlatCommentListResp();
        // Total is the count of all roots for this target, not the size of the returned list.
        resp.setTotal(mapper.countRoot(bizType, bizId));
        resp.setList(itemList);
        return resp;
    }

    /**
     * 用户端根评论树列表
     *
     * @param bizType 业务类型
     * @param bizId 业务 ID
     * @param offset 偏移量
     * @param currentUserId 当前用户 ID
     * @return 根评论及 6 条子评论预览
     */
    @Override
    public NestedCommentListResp listNestedRoot(String bizType, String bizId, int offset, String currentUserId) {
        TimiException.required(bizType, "not found bizType");
        TimiException.required(bizId, "not found bizId");
        int validOffset = Math.max(offset, 0);

        List<Comment> rootList = mapper.selectRootList(bizType, bizId, validOffset, USER_ROOT_LIMIT);
        // Same paging as the flat list, but previews are direct children of each root instead of
        // any reply in the thread.
        List<CommentNodeResp> itemList = buildNestedRootPreview(rootList, currentUserId);

        NestedCommentListResp resp = new NestedCommentListResp();
        resp.setTotal(mapper.countRoot(bizType, bizId));
        resp.setList(itemList);
        return resp;
    }

    /**
     * 用户端评论流和详情
     *
     * @param commentId 评论 ID
     * @param offset 偏移量
     * @param currentUserId 当前用户 ID
     * @return 根评论详情及其回复
     */
    @Override
    public CommentThreadResp getUserThread(String commentId, int offset, String currentUserId) {
        TimiException.required(commentId, "not found commentId");
        int validOffset = Math.max(offset, 0);

        Comment current = get(commentId);
        TimiException.required(current, "not found comment");

        // A root may carry an empty rootId, so it falls back to its own ID; given any comment of a
        // thread this resolves to the thread's root.
        String rootId = TimiJava.defaultIfEmpty(current.getRootId(), current.getId());
        Comment root = get(rootId);
        TimiException.required(root, "not found root comment");

        // Pages replies of every level in the thread by rootId, 20 per page, not only direct
        // children of the root.
        List<Comment> replyList = mapper.selectReplyListByRootId(rootId, validOffset, USER_ROOT_LIMIT);
        fillUser(replyList);
        fillLiked(replyList, currentUserId);

        // The root is decorated separately; fillUser and fillLiked change only the elements, so
        // the immutable List.of wrapper is enough.
        fillUser(List.of(root));
        fillLiked(List.of(root), currentUserId);
        CommentThreadResp resp = new CommentThreadResp();
        resp.setRoot(root);
        resp.setReplyTotal(mapper.countReplyByRootId(rootId));
        resp.setReplyList(replyList);
        return resp;
    }

    /**
     * SDK 端指定层级评论列表
     *
     * @param req 查询条件
     * @param currentUserId 当前用户 ID
     * @return 当前层级评论
     */
    @Override
    public CommentLayerResp listSdkLayer(CommentLayerQueryReq req, String currentUserId) {
        TimiException.required(req, "not found req");
        TimiException.required(req.getBizType(), "not found req.bizType");
        TimiException.required(req.getBizId(), "not found req.bizId");

        // A null offset becomes 0 and a negative one 0; a null limit becomes 100, then the limit
        // is clamped, so 0 becomes 1 and 500 becomes 100.
        int validOffset = Math.max(TimiJava.defaultIfNull(req.getOffset(), 0), 0);
        int validLimit = TimiJava.defaultIfNull(req.getLimit(), SDK_LAYER_LIMIT);
        validLimit = Math.min(Math.max(validLimit, 1), SDK_LAYER_LIMIT);
        // The same parentId goes unchanged to both the list query and the count, so total and list
        // describe the same layer.
        List<Comment> commentList = mapper.selectLayerList(req.getBizType(), req.getBizId(), req.getParentId(), validOffset, validLimit);
        fillUser(commentList);
        fillLiked(commentList, currentUserId);

        CommentLayerResp resp = new CommentLayerResp();
        resp.setTotal(mapper.countLayer(req.getBizType(), req.getBizId(), req.getParentId()));
        resp.setList(commentList);
        return resp;
    }

    /**
     * 用户端获取单条评论和 6 条回复
     *
     * @param commentId 评论 ID
     * @param currentUserId 当前用户 ID
     * @return 评论及回复差异数据
     */
    @Override
    public CommentNodeResp getUserNode(String commentId, String currentUserId) {
        TimiException.required(commentId, "not found commentId");
        Comment comment = get(commentId);
        TimiException.required(comment, "not found comment");
        fillUser(List.of(comment));
        fillLiked(List.of(comment), currentUserId);

        // First 6 direct replies of this comment, always from offset 0.
        List<Comment> replyList = mapper.selectReplyListByParentId(commentId, 0, USER_REPLY_LIMIT);
        fillUser(replyList);
        fillLiked(replyList, currentUserId);

        CommentNodeResp resp = new CommentNodeResp();
        resp.setComment(comment);
        // Counts all direct replies, so it can exceed the 6 returned.
        resp.setReplyTotal(mapper.countReplyByParentId(commentId));
        resp.setReplyList(replyList);
        return resp;
    }

    /**
     * 用户端获取子级评论列表
     *
     * @param commentId 评论 ID
     * @param offset 偏移量
     * @param currentUserId 当前用户 ID
     * @return 子级评论
     */
    @Override
    public CommentLayerResp getUserChildren(String commentId, int offset, String currentUserId) {
        TimiException.required(commentId, "not found commentId");
        int validOffset = Math.max(offset, 0);

        Comment comment = get(commentId);
        TimiException.required(comment, "not found comment");

        // Pages direct children only, 20 per page; the comment is loaded above only to fail on a
        // missing ID.
        List<Comment> replyList = mapper.selectReplyListByParentId(commentId, validOffset, USER_ROOT_LIMIT);
        fillUser(replyList);
        fillLiked(replyList, currentUserId);

        CommentLayerResp resp = new CommentLayerResp();
        resp.setTotal(mapper.countReplyByParentId(commentId));
        resp.setList(replyList);
        return resp;
    }

    /**
     * 获取完整评论树
     *
     * @param id 评论 ID
     * @param currentUserId 当前用户 ID
     * @return 完整评论树
     */
    @Override
    public Comment detailTree(String id, String currentUserId) {
        Comment current = get(id);
        TimiException.required(current, "not found comment");

        // A root may have an empty rootId, so its own ID is used as the thread root.
        String rootId = current.getRootId();
        if (TimiJava.isEmpty(rootId)) {
            rootId = current.getId();
        }
        Comment root = get(rootId);
        TimiException.required(root, "not found root comment");

        // Every reply in the thread is loaded at once and assembled in memory; the result is
        // always the whole tree under the root, even when id names a deep reply.
        List<Comment> replyList = mapper.selectAllReplyListByRootId(rootId);
        return attachTree(List.of(root), replyList, currentUserId).getFirst();
    }

    /**
     * 删除当前用户自己的评论
     *
     * @param id 评论 ID
     * @param userId 当前用户 ID
     */
    @Override
    @Transactional("timiServerTransactionManager")
    public void deleteOwned(String id, String userId) {
        // Unlike delete, an owner is required here, so only the comment's author can remove it.
        TimiException.required(userId, "not found userId");
        deleteInternal(id, userId);
    }

    /**
     * 创建根评论
     *
     * @param comment 前端传入评论
     */
    private void createRoot(Comment comment) {
        TimiException.required(comment.getBizType(), "not found comment.bizType");
        TimiException.required(comment.getBizId(), "not found comment.bizId");
        requireCommentUser(comment);
        TimiException.required(comment.getContent(), "not found comment.content");
        // Client-supplied tree links, reply target, level and counters are discarded, so a root
        // always starts at level 1 with zero counts.
        comment.setParentId(null);
        comment.setRootId(null);
        comment.setReplyUserId(null);
        comment.setReplyUserNick(null);
        comment.setLevel(1);
        comment.setReplyCount(0);
        comment.setLikeCount(0);
        comment.setStatus(TimiJava.defaultIfNull(comment.getStatus(), Comment.Status.NORMAL));
        comment.setIsTop(TimiJava.defaultIfNull(comment.getIsTop(), false));
        // lastReplyAt starts at creation time; later replies refresh it and deleting replies
        // recalculates it.
        comment.setLastReplyAt(Time.now());

        // The root's rootId is its own generated ID, known only after insert, so the row is
        // written twice: insert, then update with rootId set.
        super.create(comment);
        comment.setRootId(comment.getId());
        super.update(comment);
    }

    /**
     * 创建回复
     *
     * @param comment 前端传入评论
     * @param parentId 父评论 ID
     */
    private void createReply(Comment comment, String parentId) {
        requireCommentUser(comment);
        TimiException.required(comment.getContent(), "not found comment.content");
        Comment parent = get(parentId);
        TimiException.required(parent, "not found parent comment");

        // The thread root is the parent's rootId, or the parent itself when the parent is a root
        // with an empty rootId.
        String rootId = TimiJava.defaultIfEmpty(parent.getRootId(), parent.getId());
        // bizType and bizId come from the parent, so a reply always belongs to its parent's target
        // whatever the client sent.
        comment.setBizType(parent.getBizType());
        comment.setBizId(parent.getBizId());
        comment.setParentId(parent.getId());
        comment.setRootId(rootId);
        // The reply target defaults to the parent's author unless the client named one.
        comment.setReplyUserId(TimiJava.defaultIfEmpty(comment.getReplyUserId(), parent.getUserId()));
        comment.setReplyUserNick(TimiJava.defaultIfEmpty(comment.getReplyUserNick(), parent.getUserNick()));
        // A null parent level counts as 1, so a reply to a root gets level 2 and a reply to that
        // gets level 3.
        comment.setLevel(TimiJava.defaultIfNull(parent.getLevel(), 1) + 1);
        comment.setReplyCount(0);
        comment.setLikeCount(0);
        comment.setStatus(TimiJava.defaultIfNull(comment.getStatus(), Comment.Status.NORMAL));
        comment.setIsTop(false);
        comment.setLastReplyAt(null);

        super.create(comment);
        // The root's replyCount counts replies of every depth, while a non-root parent counts its
        // direct replies; when the parent is the root, only one increment happens. For a reply
        // under P in thread R, both R and P rise by 1, and ancestors between them are not touched.
        mapper.increaseReplyCount(rootId, 1);
        if (!rootId.equals(parent.getId())) {
            mapper.increaseReplyCount(parent.getId(), 1);
        }
        // 只同步根评论最后回复时间
        Comment root = new Comment();
        // The update uses a fresh entity holding only the root ID and the time, rather than a
        // loaded root row.
        root.setId(rootId);
        root.setLastReplyAt(Time.now());
        super.update(root);
    }

    /**
     * 校验评论用户信息
     *
     * @param comment 前端传入评论
     */
    private void requireCommentUser(Comment comment) {
        // Either a user ID or a nickname is enough; a comment with neither is rejected.
        TimiException.requiredTrue(TimiJava.isNotEmpty(comment.getUserId()) || TimiJava.isNotEmpty(comment.getUserNick()), "not found comment.userId or comment.userNick");
    }

    /**
     * 删除评论
     *
     * @param id 评论 ID
     * @param requiredUserId 指定用户 ID，为空表示后台强制删除
     */
    private void deleteInternal(String id, String requiredUserId) {
        Comment current = get(id);
        TimiException.required(current, "not found comment");
        if (requiredUserId != null) {
            // Compared with equals against the stored owner, so a comment without a userId never
            // matches a given user.
            TimiException.requiredTrue(requiredUserId.equals(current.getUserId()), "comment not belong to current user");
        }

        // The whole thread is loaded and grouped by parent so the subtree can be found in memory;
        // when current is a root, this collects the root and all its replies.
        String rootId = TimiJava.defaultIfEmpty(current.getRootId(), current.getId());
        List<Comment> replyList = mapper.selectAllReplyListByRootId(rootId);
        Map<String, List<Comment>> childMap = groupByParentId(replyList);
        List<Comment> deleteList = new ArrayList<>();
        collectDeleteComment(current, childMap, deleteList);

        // Each collected comment is deleted one by one, current first, then descendants.
        for (Comment comment : deleteList) {
            super.delete(comment.getId());
        }
        // Deleting a root ends here: the counters and lastReplyAt belong to the root, which is
        // gone.
        if (TimiJava.isEmpty(current.getParentId())) {
            return;
        }
        // The root loses the whole subtree size while a non-root parent loses 1, since it counts
        // only direct replies. Deleting a reply with two children under non-root P lowers the root
        // by 3 and P by 1.
        int deleteReplyCount = deleteList.size();
        mapper.increaseReplyCount(rootId, -deleteReplyCount);
        if (!rootId.equals(current.getParentId())) {
            mapper.increaseReplyCount(current.getParentId(), -1);
        }
        // 删除回复后只刷新根评论最后回复时间，其他计数交给原子更新
        Comment root = new Comment();
        root.setId(rootId);
        // lastReplyAt is recalculated by the mapper from the replies that remain.
        root.setLastReplyAt(mapper.selectLatestReplyAtByRootId(rootId));
        super.update(root);
    }

    /**
     * 组装评论树
     *
     * @param rootList 根评论
     * @param replyList 回复评论
     * @return 评论树
     */
    private List<Comment> attachTree(List<Comment> rootList, List<Comment> replyList, String currentUserId) {
        // Roots and replies are decorated together so users load in one query and each flag set in
        // one call.
        List<Comment> allCommentList = new ArrayList<>(rootList);
        allCommentList.addAll(replyList);
        fillUser(allCommentList);
        Set<String> likedCommentIdSet = getBehaviorCommentIdSet(currentUserId, allCommentList, BEHAVIOR_ACTION_TYPE_LIKE);
        Set<String> unlikedCommentIdSet = getBehaviorCommentIdSet(currentUserId, allCommentList, BEHAVIOR_ACTION_TYPE_UNLIKE);
        for (Comment root : rootList) {
            root.setReplyList(new ArrayList<>());
            root.setLiked(likedCommentIdSet.contains(root.getId()));
            root.setUnliked(unlikedCommentIdSet.contains(root.getId()));
        }

        Map<String, Comment> commentMap = new LinkedHashMap<>();
        for (Comment root : rootList) {
            commentMap.put(root.getId(), root);
        }

        // Sorts replies by createdAt, oldest first and nulls last, so a parent is usually in
        // commentMap before its replies; a reply whose parent is not yet in the map is left out of
        // the tree.
        replyList.sort(Comparator.comparing(BaseEntity::getCreatedAt, Comparator.nullsLast(Long::compareTo)));
        for (Comment reply : replyList) {
            reply.setReplyList(new ArrayList<>());
            reply.setLiked(likedCommentIdSet.contains(reply.getId()));
            reply.setUnliked(unlikedCommentIdSet.contains(reply.getId()));
            commentMap.put(reply.getId(), reply);
            Comment parent = commentMap.get(reply.getParentId());
            if (parent != null) {
                parent.getReplyList().add(reply);
            }
        }
        return rootList;
    }

    /**
     * 填充当前用户点赞态
     *
     * @param commentList 评论列表
     * @param currentUserId 当前用户 ID
     */
    private void fillLiked(List<Comment> commentList, String currentUserId) {
        // Empty input returns at once, so no behavior lookup is made.
        if (TimiJava.isEmpty(commentList)) {
            return;
        }
        Set<String> likedCommentIdSet = getBehaviorCommentIdSet(currentUserId, commentList, BEHAVIOR_ACTION_TYPE_LIKE);
        Set<String> unlikedCommentIdSet = getBehaviorCommentIdSet(currentUserId, commentList, BEHAVIOR_ACTION_TYPE_UNLIKE);
        for (Comment comment : commentList) {
            comment.setLiked(likedCommentIdSet.contains(comment.getId()));
            comment.setUnliked(unlikedCommentIdSet.contains(comment.getId()));
            // replyList is reset to an empty list here, so calling fillLiked on a list after its
            // replies were attached would clear them.
            comment.setReplyList(new ArrayList<>());
        }
    }

    /**
     * 填充用户信息
     *
     * @param commentList 评论列表
     */
    private void fillUser(List<Comment> commentList) {
        if (TimiJava.isEmpty(commentList)) {
            return;
        }
        // The set gathers author and reply-target IDs without duplicates, so each user is loaded
        // once however many comments share them.
        Set<String> userIdSet = new LinkedHashSet<>();
        for (Comment comment : commentList) {
            if (TimiJava.isNotEmpty(comment.getUserId())) {
                userIdSet.add(comment.getUserId());
            }
            if (TimiJava.isNotEmpty(comment.getReplyUserId())) {
                userIdSet.add(comment.getReplyUserId());
            }
        }
        if (userIdSet.isEmpty()) {
            return;
        }

        Map<String, User> userMap = new LinkedHashMap<>();
        // One batch query; a comment whose user is not returned gets a null user or replyUser.
        for (User user : userMapper.listByIdList(new ArrayList<>(userIdSet))) {
            userMap.put(user.getId(), sanitizeUser(user));
        }
        for (Comment comment : commentList) {
            comment.setUser(userMap.get(comment.getUserId()));
            comment.setReplyUser(userMap.get(comment.getReplyUserId()));
        }
    }

    /**
     * 清理展示用户中的敏感字段
     *
     * @param user 用户
     * @return 已清理用户
     */
    private User sanitizeUser(User user) {
        if (user == null) {
            return null;
        }
        // Password and last login IP are cleared on the loaded user before it is attached to
        // comments in a response.
        user.setPassword(null);
        user.setLastLoginIP(null);
        return user;
    }

    /**
     * One service call per action type for the whole list; currentUserId is passed through
     * unchanged.
     */
    private Set<String> getBehaviorCommentIdSet(String currentUserId, List<Comment> commentList, String actionType) {
        if (TimiJava.isEmpty(commentList)) {
            return Set.of();
        }
        return userBehaviorRecordService.getActiveTargetIdSet(BEHAVIOR_BIZ_TYPE, currentUserId, BEHAVIOR_TARGET_TYPE_COMMENT, actionType, commentList.stream()
                .map(Comment::getId)
                .toList());
    }

    /**
     * Returns the service's result, which like uses to decide whether to raise likeCount.
     */
    private boolean createBehaviorRecord(Comment comment, String userId, String actionType) {
        UserBehaviorRecord record = new UserBehaviorRecord();
        record.setBizType(BEHAVIOR_BIZ_TYPE);
        record.setUserId(userId);
        record.setTargetType(BEHAVIOR_TARGET_TYPE_COMMENT);
        record.setTargetId(comment.getId());
        record.setActionType(actionType);
        return userBehaviorRecordService.record(record);
    }

    private void fillBehaviorRecordComment(List<UserBehaviorRecord> recordList) {
        if (TimiJava.isEmpty(recordList)) {
            return;
        }
        // Distinct non-empty target IDs are loaded in one query; a record whose comment is not
        // found gets a null comment.
        List<String> commentIdList = recordList.stream()
                .map(UserBehaviorRecord::getTargetId)
                .filter(TimiJava::isNotEmpty)
                .distinct()
                .toList();
        if (commentIdList.isEmpty()) {
            return;
        }
        List<Comment> commentList = mapper.listByIdList(commentIdList);
        fillUser(commentList);
        Map<String, Comment> commentMap = new LinkedHashMap<>();
        for (Comment comment : commentList) {
            commentMap.put(comment.getId(), comment);
        }
        for (UserBehaviorRecord record : recordList) {
            record.setComment(commentMap.get(record.getTargetId()));
        }
    }

    /**
     * 构建用户端平铺根评论预览
     *
     * @param rootList 根评论列表
     * @return 根评论和回复预览
     */
    private List<FlatCommentListItemResp> buildFlatRootPreview(List<Comment> rootList, String currentUserId) {
        if (rootList == null || rootList.isEmpty()) {
            return List.of();
        }
        fillUser(rootList);
        fillLiked(rootList, currentUserId);
        List<String> rootIdList = rootList.stream()
                .map(Comment::getId)
                .toList();
        // One query returns up to 6 replies for each root, then they are grouped by rootId.
        List<Comment> previewList = mapper.selectReplyPreviewByRootIds(rootIdList, USER_REPLY_LIMIT);
        fillUser(previewList);
        fillLiked(previewList, currentUserId);
        Map<String, List<Comment>> replyMap = new LinkedHashMap<>();
        for (Comment reply : previewList) {
            replyMap.computeIfAbsent(reply.getRootId(), key -> new ArrayList<>())
                    .add(reply);
        }

        List<FlatCommentListItemResp> result = new ArrayList<>();
        for (Comment root : rootList) {
            FlatCommentListItemResp item = new FlatCommentListItemResp();
            item.setRoot(root);
            // The reply total is counted per root, one query for each root in the page.
            item.setReplyPreviewTotal(mapper.countReplyByRootId(root.getId()));
            // Roots with no preview replies get an empty immutable list.
            item.setReplyPreviewList(replyMap.getOrDefault(root.getId(), List.of()));
            result.add(item);
        }
        return result;
    }

    /**
     * 构建用户端树状根评论预览
     *
     * @param rootList 根评论列表
     * @return 根评论和 6 条回复预览
     */
    private List<CommentNodeResp> buildNestedRootPreview(List<Comment> rootList, String currentUserId) {
        if (rootList == null || rootList.isEmpty()) {
            return List.of();
        }
        fillUser(rootList);
        fillLiked(rootList, currentUserId);

        List<CommentNodeResp> result = new ArrayList<>();
        for (Comment root : rootList) {
            // Each root costs two more queries, the first 6 direct replies and their count, so a
            // full page of 20 roots makes 40.
            List<Comment> replyList = mapper.selectReplyListByParentId(root.getId(), 0, USER_REPLY_LIMIT);
            fillUser(replyList);
            fillLiked(replyList, currentUserId);
            CommentNodeResp item = new CommentNodeResp();
            item.setComment(root);
            item.setReplyTotal(mapper.countReplyByParentId(root.getId()));
            item.setReplyList(replyList);
            result.add(item);
        }
        return result;
    }

    /**
     * 按父评论 ID 分组
     *
     * @param commentList 评论列表
     * @return 关系映射
     */
    private Map<String, List<Comment>> groupByParentId(List<Comment> commentList) {
        Map<String, List<Comment>> result = new LinkedHashMap<>();
        for (Comment comment : commentList) {
            // Roots have no parent and are skipped, so every key in the map is a comment ID that
            // has replies.
            if (TimiJava.isEmpty(comment.getParentId())) {
                continue;
            }
            result.computeIfAbsent(comment.getParentId(), key -> new ArrayList<>()).add(comment);
        }
        return result;
    }

    /**
     * 收集要删除评论及其后代
     *
     * @param current 当前评论
     * @param childMap 父子关系映射
     * @param result 删除列表
     */
    private void collectDeleteComment(Comment current, Map<String, List<Comment>> childMap, List<Comment> result) {
        // Pre-order depth-first walk: the comment is added before its descendants, and recursion
        // depth equals the subtree depth.
        result.add(current);
        List<Comment> childList = childMap.get(current.getId());
        if (childList == null || childList.isEmpty()) {
            return;
        }
        for (Comment child : childList) {
            collectDeleteComment(child, childMap, result);
        }
    }

}
