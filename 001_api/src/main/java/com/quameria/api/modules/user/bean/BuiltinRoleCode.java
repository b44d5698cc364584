/*
 * Contract for built-in role enums. By default a role belongs to the MODULE domain, with its
 * module's enum name as the owner id.
 */
package com.quameria.api.modules.user.bean;

import com.quameria.api.bean.ModuleCode;

/**
 * 内置角色编码约束。
 * <p>
 * 用于平台内置角色的类型约束。
 *
 */
public interface BuiltinRoleCode {

    /** 获取角色所属模块 */
    ModuleCode getModuleCode();

    /** 获取默认角色名称 */
    String getDefaultName();

    /** 是否为平台保护角色 */
    boolean isProtected();

    /** 获取父级角色编码 */
    String getParentCode();

    /** 获取角色所属域 */
    default AuthOwnerType getOwnerType() {
        return AuthOwnerType.MODULE;
    }

    /** 获取角色所属域 ID */
    default String getOwnerId() {
        return getModuleCode().name();
    }

}
