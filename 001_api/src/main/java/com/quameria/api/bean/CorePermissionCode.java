/*
 * Lists the core module's built-in permissions as BuiltinPermissionCode constants. Each carries
 * the string code that checks compare, a default display name, and flags for whether the SYSTEM
 * and ADMIN roles receive it. Codes use TABLE:ACTION form, and getModuleCode ties every constant
 * to ModuleCode.CORE, the module RequireCorePermissionInterceptor checks them under.
 */
package com.quameria.api.bean;

import com.quameria.api.modules.user.bean.BuiltinPermissionCode;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * —— 核心权限 ——
 */
@Getter
@AllArgsConstructor
public enum CorePermissionCode implements BuiltinPermissionCode {
    // 权限管理（{TABLE}:{ACTION}）
    PERMISSION_CREATE("PERMISSION:CREATE", "权限创建", false, true),
    PERMISSION_READ("PERMISSION:READ", "权限读取", false, true),
    PERMISSION_UPDATE("PERMISSION:UPDATE", "权限修改", false, true),
    PERMISSION_DELETE("PERMISSION:DELETE", "权限删除", false, true),

    // 角色管理（{TABLE}:{ACTION}）
    ROLE_CREATE("ROLE:CREATE", "角色创建", false, true),
    ROLE_READ("ROLE:READ", "角色读取", false, true),
    ROLE_UPDATE("ROLE:UPDATE", "角色修改", false, true),
    ROLE_DELETE("ROLE:DELETE", "角色删除", false, true),

    // 角色权限分配（{TABLE}:{ACTION}）
    ROLE_PERMISSION_CREATE("ROLE_PERMISSION:CREATE", "角色权限创建", false, true),
    /**
     * Role-permission links have no UPDATE code; they are only created, read or deleted.
     */
    ROLE_PERMISSION_READ("ROLE_PERMISSION:READ", "角色权限读取", false, true),
    ROLE_PERMISSION_DELETE("ROLE_PERMISSION:DELETE", "角色权限删除", false, true),

    // 角色权限继承管理（{TABLE}:{ACTION}）
    ROLE_PERMISSION_INHERIT_CREATE("ROLE_PERMISSION_INHERIT:CREATE", "角色权限继承创建", false, true),
    ROLE_PERMISSION_INHERIT_READ("ROLE_PERMISSION_INHERIT:READ", "角色权限继承读取", false, true),
    ROLE_PERMISSION_INHERIT_DELETE("ROLE_PERMISSION_INHERIT:DELETE", "角色权限继承删除", false, true),

    // 设置管理（{TABLE}:{ACTION}）
    SETTING_CREATE("SETTING:CREATE", "设置创建", false, true),
    SETTING_READ("SETTING:READ", "设置读取", false, true),
    SETTING_UPDATE("SETTING:UPDATE", "设置修改", false, true),
    SETTING_DELETE("SETTING:DELETE", "设置删除", false, true),

    // 多语言管理（{TABLE}:{ACTION}）
    MULTILINGUAL_CREATE("MULTILINGUAL:CREATE", "多语言创建", false, true),
    MULTILINGUAL_READ("MULTILINGUAL:READ", "多语言读取", false, true),
    MULTILINGUAL_UPDATE("MULTILINGUAL:UPDATE", "多语言修改", false, true),
    MULTILINGUAL_DELETE("MULTILINGUAL:DELETE", "多语言删除", false, true),

    // 标签管理（{TABLE}:{ACTION}）
    TAG_CREATE("TAG:CREATE", "标签创建", false, true),
    TAG_READ("TAG:READ", "标签读取", false, true),
    /**
     * TAG:APPLY and NOTIFY:CANCEL are the only actions here outside create, read, update and
     * delete.
     */
    TAG_APPLY("TAG:APPLY", "标签应用", false, true),
    TAG_UPDATE("TAG:UPDATE", "标签修改", false, true),
    TAG_DELETE("TAG:DELETE", "标签删除", false, true),

    // 用户管理（{TABLE}:{ACTION}）
    USER_CREATE("USER:CREATE", "用户创建", false, true),
    USER_READ("USER:READ", "用户读取", false, true),
    USER_UPDATE("USER:UPDATE", "用户修改", false, true),
    USER_DELETE("USER:DELETE", "用户删除", false, true),

    // 反馈管理（{TABLE}:{ACTION}）
    FEEDBACK_CREATE("FEEDBACK:CREATE", "反馈创建", false, true),
    FEEDBACK_READ("FEEDBACK:READ", "反馈读取", false, true),
    FEEDBACK_UPDATE("FEEDBACK:UPDATE", "反馈修改", false, true),
    FEEDBACK_DELETE("FEEDBACK:DELETE", "反馈删除", false, true),

    // 通知（{TABLE}:{ACTION}）
    NOTIFY_CREATE("NOTIFY:CREATE", "通知创建", false, true),
    NOTIFY_READ("NOTIFY:READ", "通知读取", false, true),
    NOTIFY_DELETE("NOTIFY:DELETE", "通知删除", false, true),
    NOTIFY_CANCEL("NOTIFY:CANCEL", "通知取消", false, true),

    // 用户角色分配（{TABLE}:{ACTION}）
    USER_ROLE_CREATE("USER_ROLE:CREATE", "用户角色创建", true, true),
    /**
     * The three user-role codes are the only ones granted to SYSTEM; every other constant has
     * grantToSystem false and grantToAdmin true.
     */
    USER_ROLE_READ("USER_ROLE:READ", "用户角色读取", true, true),
    USER_ROLE_DELETE("USER_ROLE:DELETE", "用户角色删除", true, true);


    final String value;

    final String defaultName;

    /**
     * 给 SYSTEM 授权
     */
    final boolean grantToSystem;

    /**
     * 给 ADMIN 授权
     */
    final boolean grantToAdmin;

    /**
     * Fixed for the whole enum, so every code belongs to the core module whatever its prefix.
     */
    @Override
    public ModuleCode getModuleCode() {
        return ModuleCode.CORE;
    }
}
