package com.quameria.api.modules.user.service;

import com.quameria.api.bean.ModuleCode;

import java.util.Set;

/**
 * Role counterpart of PermissionChecker. Codes are checked within a module, with all-of or any-of
 * semantics. Unlike PermissionChecker, it only reads the current login user.
 */
public interface RoleChecker {

    /**
     * 获取当前已登录用户全部角色编码
     *
     * @return 角色编码
     */
    Set<String> codeSet();

    /**
     * 角色判断
     *
     * @param moduleCode 模块编码
     * @param codes      角色编码列表
     * @return 是否拥有
     */
    boolean hasAll(ModuleCode moduleCode, String... codes);

    /**
     * 角色判断
     *
     * @param moduleCode 模块编码
     * @param codes      角色编码列表
     * @return 是否拥有
     */
    boolean hasAny(ModuleCode moduleCode, String... codes);

    /**
     * 角色判断
     *
     * @param moduleCode 模块编码
     * @param codes      角色编码列表
     */
    void checkAll(ModuleCode moduleCode, String... codes);

    /**
     * 角色判断
     *
     * @param moduleCode 模块编码
     * @param codes      角色编码列表
     */
    void checkAny(ModuleCode moduleCode, String... codes);
}
