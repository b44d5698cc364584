package com.quameria.api.modules.user.service;

import com.quameria.api.bean.ModuleCode;
import com.quameria.api.modules.user.bean.AuthOwnerType;
import com.quameria.api.modules.user.entity.Role;

/**
 * 业务模块授权范围解析器
 *
 */
public interface ModuleResourceScopeResolver {

    /**
     * 身份模块
     *
     * @return 模块
     */
    ModuleCode moduleCode();

    /**
     * 当前用户是否可管理目标用户
     *
     * @param operatorId 操作用户 Id
     * @param userId     目标用户 Id
     * @return 是否可管理
     */
    boolean canManageUser(String operatorId, String userId);

    /**
     * 当前用户是否可管理目标角色
     *
     * @param operatorId 操作用户 Id
     * @param role       目标角色
     * @return 是否可管理
     */
    boolean canManageRole(String operatorId, Role role);

    /**
     * 当前用户是否可使用目标归属范围
     *
     * @param operatorId 操作用户 Id
     * @param ownerType  归属类型
     * @param ownerId    归属 Id
     * @return 是否可使用
     */
    boolean canUseOwnerScope(String operatorId, AuthOwnerType ownerType, String ownerId);
}
