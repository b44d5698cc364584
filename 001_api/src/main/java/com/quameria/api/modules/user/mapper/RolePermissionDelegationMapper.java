package com.quameria.api.modules.user.mapper;

import com.quameria.api.modules.user.entity.Permission;
import com.quameria.api.modules.user.entity.RolePermissionDelegation;
import com.quameria.spring.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * Delegation mappings record which permissions a role may pass on. They sit apart from
 * RolePermissionMapper, which holds the permissions the role itself has.
 */
public interface RolePermissionDelegationMapper extends BaseMapper<RolePermissionDelegation, String> {

    /**
     * 查询角色委托权限映射
     *
     * @param roleId 角色 Id
     * @return 列表
     */
    default List<RolePermissionDelegation> selectByRoleId(String roleId) {
        // Wraps the single Id so it reuses the list query. List.of throws NullPointerException
        // when roleId is null.
        return selectByRoleIdList(List.of(roleId));
    }

    /**
     * 查询角色委托权限映射
     *
     * @param roleIdList 角色 Id List
     * @return 列表
     */
    List<RolePermissionDelegation> selectByRoleIdList(@Param("roleIdList") List<String> roleIdList);

    /**
     * 查询角色委托权限
     *
     * @param roleIdList 角色 Id List
     * @return 权限列表
     */
    List<Permission> selectPermissionByRoleIdList(@Param("roleIdList") List<String> roleIdList);

    /**
     * 批量创建角色委托权限映射
     *
     * @param rolePermissionDelegationList 映射列表
     */
    void createBatch(@Param("rolePermissionDelegationList") List<RolePermissionDelegation> rolePermissionDelegationList);

    /**
     * 批量删除角色委托权限映射
     *
     * @param roleId            角色 Id
     * @param permissionIdList 权限 Id List
     */
    void deleteByPermissionIdList(@Param("roleId") String roleId, @Param("permissionIdList") List<String> permissionIdList);
}
