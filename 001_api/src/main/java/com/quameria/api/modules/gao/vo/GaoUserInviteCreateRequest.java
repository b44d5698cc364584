package com.quameria.api.modules.gao.vo;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;

/**
 * 创建门店用户邀请请求
 */
@Data
public class GaoUserInviteCreateRequest {

    /** 邀请目标门店 */
    private String storeId;

    /** 邀请赋予的角色 */
    @NotBlank
    private String roleId;
}
