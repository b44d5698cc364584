/*
 * Invite-code registration request; bean validation rejects any of its four fields when null or
 * blank.
 */
package com.quameria.api.modules.gao.vo;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;

@Data
public class GaoUserInviteRegisterData {

    /** 邀请码 */
    @NotBlank
    private String code;
    /** 用户名 */
    @NotBlank
    private String name;
    /** 手机号 */
    @NotBlank
    private String phoneNo;
    /** 密码 */
    @NotBlank
    private String password;
}
