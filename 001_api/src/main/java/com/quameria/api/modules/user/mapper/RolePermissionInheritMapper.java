package com.quameria.api.modules.user.mapper;

import com.quameria.api.modules.user.bean.AuthOwnerType;
import com.quameria.api.modules.user.entity.RolePermissionInherit;
import com.quameria.spring.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * Inheritance rows link a parent role to child roles. Lookups go by one parent or by a list of
 * parents. They return either whole rows or just the child Ids. Deletion takes the parent, the
 * children, and the current user's owner type and owner Id, so a delete is tied to that owner
 * scope.
 */
public interface RolePermissionInheritMapper extends BaseMapper<RolePermissionInherit, String> {

    /**
     * 查询父角色权限继承
     *
     * @param parentRoleId 父角色 Id
     * @return 列表
     */
    List<RolePermissionInherit> selectByParentRoleId(@Param("parentRoleId") String parentRoleId);

    /**
     * 查询子角色 Id List
     *
     * @param parentRoleId 父角色 Id
     * @return 子角色 Id List
     */
    List<String> selectChildRoleIdListByParentRoleId(@Param("parentRoleId") String parentRoleId);

    /**
     * 查询父角色权限继承
     *
     * @param parentRoleIdList 父角色 Id List
     * @return 列表
     */
    List<RolePermissionInherit> selectByParentRoleIdList(@Param("parentRoleIdList") List<String> parentRoleIdList);

    /**
     * 查询子角色 Id List
     *
     * @param parentRoleIdList 父角色 Id List
     * @return 子角色 Id List
     */
    List<String> selectChildRoleIdListByParentRoleIdList(@Param("parentRoleIdList") List<String> parentRoleIdList);

    /**
     * 批量创建角色权限继承
     *
     * @param rolePermissionInheritList 继承列表
     */
    void createBatch(@Param("rolePermissionInheritList") List<RolePermissionInherit> rolePermissionInheritList);

    /**
     * 删除子角色权限继承
     *
     * @param parentRoleId  父角色 Id
     * @param childRoleIdList 子角色 Id List
     * @param ownerType     当前用户权限范围类型
     * @param ownerId       当前用户权限范围 Id
     */
    void deleteByChildRoleIdList(@Param("parentRoleId") String parentRoleId,
                                 @Param("childRoleIdList") List<String> childRoleIdList,
                                 @Param("ownerType") AuthOwnerType ownerType,
                                 @Param("ownerId") String ownerId);

}
