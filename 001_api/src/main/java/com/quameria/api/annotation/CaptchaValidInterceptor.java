/*
 * Supplies the check behind the shared captcha aspect, passing the captcha to CaptchaManager only
 * when the active profile is prod.
 */
package com.quameria.api.annotation;

import com.quameria.api.util.CaptchaManager;
import com.quameria.spring.annotation.CaptchaValidAbstractInterceptor;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.aspectj.lang.annotation.Aspect;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Aspect
@Component
@Slf4j
@RequiredArgsConstructor
public class CaptchaValidInterceptor extends CaptchaValidAbstractInterceptor {

    @Value("${spring.profiles.active}")
    private String env;

    private final CaptchaManager captchaManager;

    @Override
    protected void verify(String captchaId, String captcha) {
        // The whole property string is compared, so a profile such as dev, or a list like
        // prod,extra, returns here and accepts any captcha.
        if (!env.equals("prod")) {
            return;
        }
        captchaManager.verify(captchaId, captcha);
    }
}
