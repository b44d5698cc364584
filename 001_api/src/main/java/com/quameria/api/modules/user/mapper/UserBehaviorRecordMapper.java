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
     * @param userId       用户 Id
     * @param behaviorType 行为类型
     * @param targetType   行为业务类型
     * @param ownerScope   所属业务界限，可为 SYSTEM、OWNER、TENANT 等
     * @param targetId     目标 Id
     * @return 活跃行为
     */
    UserBehaviorRecord selectActive(String userId, String behaviorType, String targetType, String ownerScope, String targetId);

    /**
     * 查询命中的活跃行为目标 Id
     *
     * @param userId       用户 Id
     * @param behaviorType 行为类型
     * @param targetType   行为业务类型
     * @param ownerScope   所属业务界限，可为 SYSTEM、OWNER、TENANT 等
     * @param targetIdList 目标 Id 列表
     * @return 命中的目标 Id
     */
    List<String> selectActiveTargetIdList(String userId, String behaviorType, String targetType, String ownerScope, List<String> targetIdList);
}
