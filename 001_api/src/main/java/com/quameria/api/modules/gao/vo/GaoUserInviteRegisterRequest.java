/*
 * Carries invite registration data inside the captcha request, overriding the getter only to
 * attach validation rules to that data.
 */
package com.quameria.api.modules.gao.vo;

import com.quameria.spring.bean.CaptchaData;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

/**
 * 门店用户邀请注册请求
 */
public class GaoUserInviteRegisterRequest extends CaptchaData<GaoUserInviteRegisterData> {

    @Override
    @NotNull
    @Valid
    public GaoUserInviteRegisterData getData() {
        return super.getData();
    }
}
