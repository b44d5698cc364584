/*
 * Body of captchaVerify: the detail record id plus the captcha text to check.
 */
package com.synetro.ms.notify.vo.sms;

import lombok.Data;

@Data
public class CaptchaVerifyReq {

    private String detailId;

    private String captcha;
}
