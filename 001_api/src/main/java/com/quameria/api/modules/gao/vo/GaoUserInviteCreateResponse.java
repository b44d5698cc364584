package com.quameria.api.modules.gao.vo;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 创建门店用户邀请响应
 */
@Data
@AllArgsConstructor
public class GaoUserInviteCreateResponse {

    /** 邀请码 */
    private String code;

    /** 过期时间，毫秒时间戳 */
    private Long expireAt;
}
