/*
 * Record of one user action on a target, keyed by business type, user, target type and id, and
 * action type. For comment likes, the related comment can be attached for output without being
 * stored.
 */
package com.quameria.api.modules.user.entity;

import com.quameria.api.modules.common.entity.Comment;
import com.quameria.spring.annotation.table.Transient;
import com.quameria.spring.entity.UUIDEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 用户行为记录（点赞等），取消为软删除
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class UserBehaviorRecord extends UUIDEntity {

    private String bizType;
    private String userId;
    private String targetType;
    private String targetId;
    private String actionType;

    /**
     * 评论点赞时的评论
     */
    @Transient
    private Comment comment;
}
