package com.quameria.api.modules.user.mapper;

import com.quameria.api.modules.user.entity.Permission;
import com.quameria.api.modules.user.entity.RolePermission;
import com.quameria.spring.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * Direct role-to-permission grants. deleteByPermissionIdList is scoped to one role, so the same
 * permission Ids on other roles are passed to the query only together with that roleId.
 */
public interface RolePermissionMapper extends BaseMapper<RolePermission, String> {

    /**
     * 查询角色权限
     *
     * @param roleId 角色 Id
     * @return 列表
     */
    default List<RolePermission> selectByRoleId(String roleId) {
        // Reuses the list query for one role. List.of throws NullPointerException when roleId is
        // null.
        return selectByRoleIdList(List.of(roleId));
    }

    /**
     * 查询角色权限
     *
     * @param roleIdList 角色 Id List
     * @return 列表
     */
    List<RolePermission> selectByRoleIdList(@Param("roleIdList") List<String> roleIdList);

    /**
     * 查询角色权限
     *
     * @param roleIdList 角色 Id List
     * @return 权限列表
     */
    List<Permission> selectPermissionByRoleIdList(@Param("roleIdList") List<String> roleIdList);

    /**
     * 批量创建角色权限
     *
     * @param rolePermissionList 角色权限列表
     */
    void createBatch(@Param("rolePermissionList") List<RolePermission> rolePermissionList);

    /**
     * 批量删除指定角色权限
     *
     * @param roleId            角色 Id
     * @param permissionIdList 权限 Id List
     */
    void deleteByPermissionIdList(@Param("roleId") String roleId, @Param("permissionIdList") List<String> permissionIdList);
}
