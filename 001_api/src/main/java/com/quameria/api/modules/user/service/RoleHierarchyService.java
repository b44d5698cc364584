package com.quameria.api.modules.user.service;

import java.util.Collection;
import java.util.List;

/**
 * 角色层级处理
 *
 */
public interface RoleHierarchyService {

    /**
     * 查询指定角色及所有可达子角色
     *
     * @param roleIdList 角色 Id 列表
     * @return 当前角色及其子角色 Id 列表
     */
    List<String> listAllRoleIdIncludingChildren(Collection<String> roleIdList);

    /**
     * 查询当前角色及其对该用户可见的可达子角色
     *
     * @param userId     用户 Id
     * @param roleIdList 角色 Id 列表
     * @return 角色 Id 列表
     */
    List<String> listAllRoleIdIncludingChildren(String userId, Collection<String> roleIdList);

    /**
     * 校验角色配置子角色不产生环
     *
     * @param parentRoleId    父角色 Id
     * @param childRoleIdList 子角色 Id 列表
     */
    void checkNoCycle(String parentRoleId, Collection<String> childRoleIdList);

    /**
     * 判断角色是否位于指定祖先角色链路下
     *
     * @param ancestorRoleId 祖先角色 Id
     * @param roleId         角色 Id
     * @return 是否有后代关系
     */
    boolean isDescendant(String ancestorRoleId, String roleId);
}
