package com.quameria.api.bean;

/**
 * 权限匹配模式
 *
 * @see com.quameria.api.annotation.RequireCorePermission
 */
public enum PermissionMatchMode {

    /** 全拥有 */
    ALL,

    /** 任一拥有 */
    ANY
}
