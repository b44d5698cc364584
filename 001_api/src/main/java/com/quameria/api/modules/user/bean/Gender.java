package com.quameria.api.modules.user.bean;

/**
 * 性别
 *
 */
public enum Gender {

    /** 男 */
    MALE,

    /** 女 */
    FEMALE

}
