package com.quameria.spring.bean;

import jakarta.validation.Valid;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 携带验证码的请求数据
 *
 * @param <T> 数据类型
 */
@Data
@NoArgsConstructor
public class CaptchaData<T> {

    /**
     * 验证码 ID
     */
    private String captchaId;

    /**
     * 验证码
     */
    private String captcha;

    /**
     * 数据
     */
    @Valid
    private T data;
}
