package com.quameria.api.bean;

/**
 * 角色匹配模式
 */
public enum RoleMatchMode {

    /** 全拥有 */
    ALL,

    /** 任一拥有 */
    ANY
}
