/*
 * Defines the two built-in core roles. Only SYSTEM is protected, and ADMIN names SYSTEM as its
 * parent code.
 */
package com.quameria.api.bean;

import com.quameria.api.modules.user.bean.BuiltinRoleCode;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 核心角色
 */
@Getter
@AllArgsConstructor
public enum CoreRoleCode implements BuiltinRoleCode {

    SYSTEM("系统", true, null),
    /**
     * SYSTEM must stay declared before ADMIN, whose arguments read SYSTEM.name() during enum
     * initialization.
     */
    ADMIN("管理员", false, SYSTEM.name());

    final String defaultName;
    final boolean isProtected;
    final String parentCode;

    @Override
    public ModuleCode getModuleCode() {
        return ModuleCode.CORE;
    }
}
