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
     * 查询当前角色及其可达子角色，并排除指定角色
     *
     * @param excludeRoleId 排除角色 Id
     * @param roleIdList     角色 Id 列表
     * @return 去排除后的角色 Id 列表
     */
    List<String> listAllRoleIdIncludingChildren(String excludeRoleId, Collection<String> roleIdList);

    /**
     * 校验角色配置父角色不产生环
     *
     * @param roleId 角色 Id
     * @param parentRoleIdList 父角色 Id 列表
     */
    void checkNoCycle(String roleId, Collection<String> parentRoleIdList);

    /**
     * 判断当前角色是否位于指定角色链路下
     *
     * @param roleId 角色 Id
     * @param ancestorRoleId 祖先角色 Id
     * @return 是否有后代关系
     */
    boolean isDescendant(String roleId, String ancestorRoleId);
}
