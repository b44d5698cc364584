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
     * @param userId       用户 Id
     * @param behaviorType 行为类型
     * @param targetType   目标类型
     * @param ownerScope   所属业务界限，可为 SYSTEM、OWNER、TENANT 等
     * @param targetId     目标 Id
     * @return 返回值
     */
    boolean cancel(String userId, String behaviorType, String targetType, String ownerScope, String targetId);

    /**
     * 批量查询用户已生效行为目标
     *
     * @param userId       用户 Id
     * @param behaviorType 行为类型
     * @param targetType   目标类型
     * @param ownerScope   所属业务界限，可为 SYSTEM、OWNER、TENANT 等
     * @param targetIdList 目标 Id List
     * @return 返回值
     */
    Set<String> getActiveTargetIdSet(String userId, String behaviorType, String targetType, String ownerScope, List<String> targetIdList);

}
