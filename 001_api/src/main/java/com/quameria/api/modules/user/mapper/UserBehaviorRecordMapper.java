package com.quameria.api.modules.user.mapper;

import com.quameria.api.modules.user.entity.UserBehaviorRecord;
import com.quameria.spring.mapper.BaseMapper;

import java.util.List;

/**
 * 用户行为数据映射
 *
 */
public interface UserBehaviorRecordMapper extends BaseMapper<UserBehaviorRecord, String> {

    /**
     * 查询活跃行为
     *
     * @param bizType    业务类型
     * @param userId     用户 Id
     * @param targetType 目标类型
     * @param targetId   目标 Id
     * @param actionType 行为类型
     * @return 活跃行为
     */
    UserBehaviorRecord selectActive(String bizType, String userId, String targetType, String targetId, String actionType);

    /**
     * 查询命中的活跃行为目标 Id
     *
     * @param bizType      业务类型
     * @param userId       用户 Id
     * @param targetType   目标类型
     * @param actionType   行为类型
     * @param targetIdList 目标 Id 列表
     * @return 命中的目标 Id
     */
    List<String> selectActiveTargetIdList(String bizType, String userId, String targetType, String actionType, List<String> targetIdList);
}
