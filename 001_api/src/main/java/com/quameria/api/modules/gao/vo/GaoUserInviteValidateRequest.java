/*
 * Request carrying one invite code to check; validation rejects it when null or blank.
 */
package com.quameria.api.modules.gao.vo;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;

@Data
public class GaoUserInviteValidateRequest {

    /** 邀请码 */
    @NotBlank
    private String code;
}
