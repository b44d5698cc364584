/*
 * Comment entity forming a tree under a business record named by bizType and bizId: parentId and
 * rootId place a reply in its thread, and level counts depth. The @Transient fields carry the
 * related users, nested replies and like flags alongside the other fields.
 */
package com.quameria.api.modules.common.entity;

import com.quameria.api.modules.user.entity.User;
import com.quameria.spring.annotation.table.Transient;
import com.quameria.spring.entity.UUIDEntity;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 评论
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class Comment extends UUIDEntity {

    /** 业务类型 */
    protected String bizType;

    /** 业务 ID */
    protected String bizId;

    /** 父评论 ID，根评论为空 */
    protected String parentId;

    /** 根评论 ID */
    protected String rootId;

    protected String userId;

    protected String userNick;

    /** 被回复用户 */
    protected String replyUserId;

    protected String replyUserNick;

    protected String content;

    protected String ip;

    /** 层级，根评论为 1 */
    protected Integer level;

    protected Integer replyCount;

    protected Integer likeCount;

    protected Status status;

    protected Boolean isTop;

    protected Long lastReplyAt;

    @Transient
    protected User user;

    @Transient
    protected User replyUser;

    /**
     * Replies use the same Comment type, so a thread can nest to any depth.
     */
    @Transient
    protected List<Comment> replyList;

    @Transient
    protected Boolean liked;

    @Transient
    protected Boolean unliked;

    /**
     * 状态
     */
    public enum Status {

        NORMAL
    }
}
