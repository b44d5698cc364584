/*
 * Keeps at most one active behavior record for each combination of business type, user, target
 * type, target id and action type. record inserts only when the mapper finds no active match, and
 * cancel deletes the active match. getActiveTargetIdSet reports which targets in a batch the user
 * has an active record on.
 */
package com.quameria.api.modules.user.service.implement;

import com.quameria.api.modules.user.entity.UserBehaviorRecord;
import com.quameria.api.modules.user.mapper.UserBehaviorRecordMapper;
import com.quameria.api.modules.user.service.UserBehaviorRecordService;
import com.quameria.java.TimiJava;
import com.quameria.java.bean.timi.TimiException;
import com.quameria.spring.mapper.BaseMapper;
import com.quameria.spring.service.AbstractEntityService;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 用户行为记录服务实现类
 */
@Service
@RequiredArgsConstructor
public class UserBehaviorRecordServiceImplement extends AbstractEntityService<UserBehaviorRecord, String>
        implements UserBehaviorRecordService {

    private final UserBehaviorRecordMapper mapper;

    /**
     * Hands this mapper to AbstractEntityService for its shared entity operations.
     */
    protected BaseMapper<UserBehaviorRecord, String> mapper() {
        return mapper;
    }

    @Override
    @Transactional("timiServerTransactionManager")
    public void create(UserBehaviorRecord entity) {
        // create goes through record, so a duplicate is skipped quietly and the boolean result is
        // dropped.
        record(entity);
    }

    @Override
    @Transactional("timiServerTransactionManager")
    public boolean record(UserBehaviorRecord entity) {
        // All five key fields are checked before the lookup, because selectActive is called with
        // every one of them.
        TimiException.required(entity, "not found entity");
        TimiException.required(entity.getBizType(), "not found entity.bizType");
        TimiException.required(entity.getUserId(), "not found entity.userId");
        TimiException.required(entity.getTargetType(), "not found entity.targetType");
        TimiException.required(entity.getTargetId(), "not found entity.targetId");
        TimiException.required(entity.getActionType(), "not found entity.actionType");

        UserBehaviorRecord dbRecord = mapper.selectActive(
                entity.getBizType(),
                entity.getUserId(),
                entity.getTargetType(),
                entity.getTargetId(),
                entity.getActionType()
        );
        if (dbRecord != null) {
            // Returning false tells the caller nothing was inserted, because an active record
            // already exists.
            return false;
        }
        // This calls super.create rather than create: this class's create calls record, so calling
        // it here would recurse without end.
        super.create(entity);
        return true;
    }

    @Override
    @Transactional("timiServerTransactionManager")
    public boolean cancel(String bizType, String userId, String targetType, String targetId, String actionType) {
        // Unlike record, blank keys here return false instead of throwing.
        if (TimiJava.isEmpty(bizType)
                || TimiJava.isEmpty(userId)
                || TimiJava.isEmpty(targetType)
                || TimiJava.isEmpty(targetId)
                || TimiJava.isEmpty(actionType)) {
            return false;
        }
        UserBehaviorRecord dbRecord = mapper.selectActive(bizType, userId, targetType, targetId, actionType);
        if (dbRecord == null) {
            return false;
        }
        super.delete(dbRecord.getId());
        return true;
    }

    @Override
    public Set<String> getActiveTargetIdSet(String bizType, String userId, String targetType, String actionType, List<String> targetIdList) {
        // Blank input returns an immutable empty set without a query. Otherwise the found ids are
        // copied into a mutable HashSet, which also removes duplicates.
        if (TimiJava.isEmpty(bizType)
                || TimiJava.isEmpty(userId)
                || TimiJava.isEmpty(targetType)
                || TimiJava.isEmpty(actionType)
                || TimiJava.isEmpty(targetIdList)) {
            return Set.of();
        }
        return new HashSet<>(mapper.selectActiveTargetIdList(bizType, userId, targetType, actionType, targetIdList));
    }
}
