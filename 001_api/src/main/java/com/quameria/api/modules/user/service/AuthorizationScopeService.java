package com.quameria.api.modules.user.service;

import com.quameria.api.bean.ModuleCode;
import com.quameria.api.modules.user.entity.Permission;
import com.quameria.api.modules.user.entity.Role;

import java.util.List;

/**
 * 授权范围查询
 *
 */
public interface AuthorizationScopeService {

    /**
     * 当前用户可授予目标模块角色
     *
     * @param userId     用户 Id
     * @param moduleCode 目标模块
     * @return 可授予角色列表
     */
    List<Role> listGrantableRole(String userId, ModuleCode moduleCode);

    /**
     * 当前用户可授予目标模块权限
     *
     * @param userId     用户 Id
     * @param moduleCode 目标模块
     * @return 可授予权限列表
     */
    List<Permission> listGrantablePermission(String userId, ModuleCode moduleCode);

    /**
     * 当前用户可管理目标模块角色
     *
     * @param userId     用户 Id
     * @param moduleCode 目标模块
     * @return 可管理角色列表
     */
    List<Role> listManageableRole(String userId, ModuleCode moduleCode);

    /**
     * 当前用户是否为系统管理员
     *
     * @param userId     用户 Id
     * @return 是系统管理员
     */
    boolean isSystemAdmin(String userId);
}
