package com.quameria.api.modules.user.service;

import com.quameria.api.modules.user.entity.Role;

import java.util.Collection;

/**
 * 授权边界校验
 *
 */
public interface AuthorizationBoundaryService {

    /**
     * 校验是否可授予目标用户角色
     *
     * @param operatorId 操作用户 Id
     * @param userId     目标用户 Id
     * @param roleIdList 角色 Id 列表
     */
    void checkCanGrantRoles(String operatorId, String userId, Collection<String> roleIdList);

    /**
     * 校验是否可撤销目标用户角色
     *
     * @param operatorId 操作用户 Id
     * @param userId     目标用户 Id
     * @param roleIdList 角色 Id 列表
     */
    void checkCanRevokeRoles(String operatorId, String userId, Collection<String> roleIdList);

    /**
     * 校验是否可创建角色
     *
     * @param operatorId 操作用户 Id
     * @param role       角色
     */
    void checkCanCreateRole(String operatorId, Role role);

    /**
     * 校验是否可修改角色
     *
     * @param operatorId 操作用户 Id
     * @param role       角色
     */
    void checkCanUpdateRole(String operatorId, Role role);

    /**
     * 校验是否可删除角色
     *
     * @param operatorId 操作用户 Id
     * @param roleId     角色 Id
     */
    void checkCanDeleteRole(String operatorId, String roleId);

    /**
     * 校验是否可授予角色权限
     *
     * @param operatorId       操作用户 Id
     * @param roleId           角色 Id
     * @param permissionIdList 权限 Id 列表
     */
    void checkCanGrantPermissions(String operatorId, String roleId, Collection<String> permissionIdList);

    /**
     * 校验是否可撤销角色权限
     *
     * @param operatorId       操作用户 Id
     * @param roleId           角色 Id
     * @param permissionIdList 权限 Id 列表
     */
    void checkCanRevokePermissions(String operatorId, String roleId, Collection<String> permissionIdList);

    /**
     * 校验是否可配置可委托权限
     *
     * @param operatorId       操作用户 Id
     * @param roleId           角色 Id
     * @param permissionIdList 权限 Id 列表
     */
    void checkCanUpdateRoleDelegation(String operatorId, String roleId, Collection<String> permissionIdList);

    /**
     * 校验是否可配置父角色
     *
     * @param operatorId   操作用户 Id
     * @param roleId       角色 Id
     * @param parentRoleId 父角色 Id
     */
    void checkCanUpdateRoleParent(String operatorId, String roleId, String parentRoleId);

    /**
     * 校验是否可配置角色权限继承
     *
     * @param operatorId       操作用户 Id
     * @param roleId           角色 Id
     * @param childRoleIdList 子角色 Id 列表
     */
    void checkCanUpdateRolePermissionInherits(String operatorId, String roleId, Collection<String> childRoleIdList);
}
