package com.quameria.api.modules.user.service;

import com.quameria.api.bean.ModuleCode;
import com.quameria.api.modules.user.entity.Permission;
import com.quameria.api.modules.user.entity.Role;
import com.quameria.spring.service.BaseService;

import java.util.Collection;
import java.util.List;

/**
 * Methods without a user Id act for the current user. "Manageable" roles are those the user may
 * see or edit, while "grantable" roles and permissions are those the user may hand out. Delegation
 * permissions, the ones a role may pass on, are kept apart from the role's own permissions.
 * updateRoleDelegation and updateRoleParent take the whole Role.
 */
public interface RoleService extends BaseService<Role, String> {

    /**
     * 查询模块角色
     *
     * @param moduleCode 模块编码
     * @return 角色列表
     */
    List<Role> listByModuleCode(ModuleCode moduleCode);

    /**
     * 查询角色及编码
     *
     * @param idList 角色 Id List
     * @return 角色列表
     */
    List<Role> listByIdList(Collection<String> idList);

    /**
     * 查询当前用户可见模块角色
     *
     * @param moduleCode 模块编码
     * @return 角色列表
     */
    List<Role> listManageableRole(ModuleCode moduleCode);

    /**
     * 查询当前用户可授予模块角色
     *
     * @param moduleCode 模块编码
     * @return 角色列表
     */
    List<Role> listGrantableRole(ModuleCode moduleCode);

    /**
     * 查询直属子角色
     *
     * @param parentRoleId 父角色 Id
     * @return 子角色列表
     */
    List<Role> listChildByParentRoleId(String parentRoleId);

    /**
     * 查询角色权限列表
     *
     * @param roleId 角色 Id
     * @return 权限列表
     */
    List<Permission> listPermissionByRoleId(String roleId);

    /**
     * 查询当前用户可授予指定角色的权限
     *
     * @param roleId 角色 Id
     * @return 权限列表
     */
    List<Permission> listGrantableRolePermission(String roleId);

    /**
     * 查询角色可委托权限
     *
     * @param roleId 角色 Id
     * @return 权限列表
     */
    List<Permission> listDelegationPermissionByRoleId(String roleId);

    /**
     * 查询当前用户可配置给指定角色的委托权限
     *
     * @param roleId 角色 Id
     * @return 权限列表
     */
    List<Permission> listGrantableDelegationPermission(String roleId);

    /**
     * 角色可委托权限设置
     *
     * @param role 角色
     */
    void updateRoleDelegation(Role role);

    /**
     * 查询当前用户可作为父角色的角色列表
     *
     * @param roleId 角色 Id
     * @return 角色列表
     */
    List<Role> listGrantableParentRole(String roleId);

    /**
     * 修改父角色
     *
     * @param role 角色
     */
    void updateRoleParent(Role role);

    /**
     * 查询指定角色及所有可达子角色
     *
     * @param roleIdList 角色 Id 列表
     * @return 当前角色及其子角色 Id 列表
     */
    List<String> listAllRoleIdIncludingChildren(Collection<String> roleIdList);
}
