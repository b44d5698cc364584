package com.quameria.api.modules.user.service;

import com.quameria.api.modules.user.entity.UserBehaviorRecord;
import com.quameria.spring.service.BaseService;

import java.util.List;
import java.util.Set;

/**
 * 用户行为服务
 *
 */
public interface UserBehaviorRecordService extends BaseService<UserBehaviorRecord, String> {

    /**
     * 记录用户行为，同一活跃目标重复记录按无副作用处理
     *
     * @param record 行为记录，为空不记录
     * @return 返回值
     */
    boolean record(UserBehaviorRecord record);

    /**
     * 取消用户行为，未找到活跃记录时返回 false
     *
     * @param bizType    业务类型
     * @param userId     用户 Id
     * @param targetType 目标类型
     * @param targetId   目标 Id
     * @param actionType 行为类型
     * @return 返回值
     */
    boolean cancel(String bizType, String userId, String targetType, String targetId, String actionType);

    /**
     * 批量查询用户已生效行为目标
     *
     * @param bizType      业务类型
     * @param userId       用户 Id
     * @param targetType   目标类型
     * @param actionType   行为类型
     * @param targetIdList 目标 Id List
     * @return 返回值
     */
    Set<String> getActiveTargetIdSet(String bizType, String userId, String targetType, String actionType, List<String> targetIdList);

}
