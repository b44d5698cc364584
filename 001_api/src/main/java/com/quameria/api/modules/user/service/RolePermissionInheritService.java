package com.quameria.api.modules.user.service;

import com.quameria.api.modules.user.entity.RolePermissionInherit;
import com.quameria.spring.service.BaseService;

import java.util.List;

/**
 * listChildRoleIdByParentRoleId gives one level of children. listAllChildRoleIdByParentRoleIdList
 * takes several parents at once and is documented as recursive.
 */
public interface RolePermissionInheritService extends BaseService<RolePermissionInherit, String> {

    /**
     * 查询父角色权限继承
     *
     * @param parentRoleId 父角色 Id
     * @return 列表
     */
    List<RolePermissionInherit> listByParentRoleId(String parentRoleId);

    /**
     * 查询子角色 Id List
     *
     * @param parentRoleId 父角色 Id
     * @return 子角色 Id List
     */
    List<String> listChildRoleIdByParentRoleId(String parentRoleId);

    /**
     * 递归查询子角色 Id List
     *
     * @param parentRoleIdList 父角色 Id List
     * @return 子角色 Id List
     */
    List<String> listAllChildRoleIdByParentRoleIdList(List<String> parentRoleIdList);
}
