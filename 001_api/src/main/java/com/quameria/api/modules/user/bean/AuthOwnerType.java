package com.quameria.api.modules.user.bean;

/**
 * 角色和权限的所属域
 *
 */
public enum AuthOwnerType {

    /** 平台级内置角色，例如 System/Admin */
    SYSTEM,

    /** 模块默认角色或权限 */
    MODULE,

    /** 租户级角色和权限 */
    TENANT,

    /** 店铺级角色和权限 */
    STORE,

    /** 用户级角色和权限 */
    USER

}
