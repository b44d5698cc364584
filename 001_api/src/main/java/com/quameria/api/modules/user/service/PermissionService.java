package com.quameria.api.modules.user.service;

import com.quameria.api.bean.ModuleCode;
import com.quameria.api.modules.user.entity.Permission;
import com.quameria.api.modules.user.vo.permission.BatchCreateReq;
import com.quameria.spring.service.BaseService;

import java.util.List;

/**
 * create takes a batch request. Role lookups accept one Id or many, and the single-Id form
 * delegates to the list form.
 */
public interface PermissionService extends BaseService<Permission, String> {

    /**
     * 同步批量创建权限
     *
     * @param req 请求参数
     */
    void create(BatchCreateReq req);

    /**
     * 查询角色权限
     *
     * @param roleId 角色 Id
     * @return 权限列表
     */
    default List<Permission> listByRoleId(String roleId) {
        // List.of throws NullPointerException on a null roleId, so callers must pass a real Id.
        return listByRoleId(List.of(roleId));
    }

    /**
     * 查询角色权限
     *
     * @param roleIdList 角色 Id List
     * @return 权限列表
     */
    List<Permission> listByRoleId(List<String> roleIdList);

    /**
     * 查询模块权限
     *
     * @param moduleCode 模块编码
     * @return 权限列表
     */
    List<Permission> listByModuleCode(ModuleCode moduleCode);
}
