package com.quameria.api.bean;

/**
 * 模块标识
 * <p>
 * 权限和角色的模块识别
 */
public enum ModuleCode {

    /** 核心 */
    CORE,

    GAO
}
