/*
 * Contract for built-in permission enums. By default a permission is not protected and belongs to
 * the MODULE domain, with its module's enum name as the owner id.
 */
package com.quameria.api.modules.user.bean;

import com.quameria.api.bean.ModuleCode;

/**
 * 内置权限编码约束。
 *
 */
public interface BuiltinPermissionCode {

    /** 获取权限所属模块 */
    ModuleCode getModuleCode();

    /** 获取权限值 */
    String getValue();

    /** 获取默认权限名称 */
    String getDefaultName();

    /** 是否默认授予系统角色 */
    boolean isGrantToSystem();

    /** 是否默认授予管理员角色 */
    boolean isGrantToAdmin();

    /** 是否为平台保护权限 */
    default boolean isProtected() {
        return false;
    }

    /** 获取权限所属域 */
    default AuthOwnerType getOwnerType() {
        return AuthOwnerType.MODULE;
    }

    /** 获取权限所属域 ID */
    default String getOwnerId() {
        // For example, a permission whose module is CORE gets the owner id "CORE".
        return getModuleCode().name();
    }

}
