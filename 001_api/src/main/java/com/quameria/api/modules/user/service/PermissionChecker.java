package com.quameria.api.modules.user.service;

import com.quameria.api.bean.ModuleCode;

import java.util.Set;

/**
 * Permission codes are checked within a module. hasAll needs every code and hasAny needs at least
 * one. The check variants return nothing, and codeSet() without an argument reads the current
 * login user.
 */
public interface PermissionChecker {

    /**
     * 获取当前已登录用户全部权限编码
     *
     * @return 权限编码集合
     */
    Set<String> codeSet();

    /**
     * 获取指定已登录用户全部权限编码
     *
     * @param userId 用户 Id
     * @return 权限编码集合
     */
    Set<String> codeSet(String userId);

    /**
     * 当前用户是否拥有指定模块下全部权限编码
     *
     * @param moduleCode 模块编码
     * @param codes 权限编码
     * @return 是否包含
     */
    boolean hasAll(ModuleCode moduleCode, String... codes);

    /**
     * 当前用户是否拥有指定模块下任一权限编码
     *
     * @param moduleCode 模块编码
     * @param codes 权限编码
     * @return 是否包含
     */
    boolean hasAny(ModuleCode moduleCode, String... codes);

    /**
     * 校验当前用户是否拥有指定模块下全部权限编码
     *
     * @param moduleCode 模块编码
     * @param codes 权限编码
     */
    void checkAll(ModuleCode moduleCode, String... codes);

    /**
     * 校验当前用户是否拥有指定模块下任一权限编码
     *
     * @param moduleCode 模块编码
     * @param codes 权限编码
     */
    void checkAny(ModuleCode moduleCode, String... codes);
}
