/*
 * Sends and checks SMS captchas through the remote notification service, posting to toConfig at
 * the SMS paths of the API enum.
 */
package com.synetro.ms.notify;

import com.synetro.ms.notify.bean.API;
import com.synetro.ms.notify.bean.Notify;
import com.synetro.ms.notify.bean.NotifyDetail;
import com.synetro.ms.notify.vo.sms.CaptchaVerifyReq;
import com.synetro.service.AbstractService;
import com.synetro.service.AbstractServiceConfig;
import com.synetro.service.sdk.ServiceRequest;

import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SmsNotifyService extends AbstractService {

    public SmsNotifyService(AbstractServiceConfig fromConfig, AbstractServiceConfig toConfig) {
        super(fromConfig, toConfig);
    }

    /**
     * 发送短信验证码
     */
    public String captchaCreate(Notify notify) throws IOException {
        // The Notify bean is the body, and the reply is read back as a plain String.
        return ServiceRequest.post(toConfig, API.SMS_CAPTCHA_CREATE.getUri())
                .body(notify)
                .resultAs(String.class);
    }

    /**
     * 校验短信
     */
    public NotifyDetail captchaVerify(CaptchaVerifyReq request) throws IOException {
        // The request pairs a detail id with a captcha, and the reply is mapped to a NotifyDetail.
        return ServiceRequest.post(toConfig, API.SMS_CAPTCHA_VERIFY.getUri())
                .body(request)
                .resultAs(NotifyDetail.class);
    }
}
