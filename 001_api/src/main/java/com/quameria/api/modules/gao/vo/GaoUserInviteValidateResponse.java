package com.quameria.api.modules.gao.vo;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 校验门店用户邀请编号响应
 */
@Data
@AllArgsConstructor
public class GaoUserInviteValidateResponse {

    /** 邀请码是否有效 */
    private boolean valid;

    /** 过期时间，毫秒时间戳 */
    private Long expireAt;
}
