/*
 * Before each method marked with @CaptchaValid, this aspect finds the first CaptchaData argument
 * and passes its ID and value to the subclass's verify, which throws to stop the call. The enable
 * and disable methods set a flag, and while the check is disabled the advice returns at once. If
 * no argument is CaptchaData, nothing is checked and the method runs.
 */
package com.quameria.spring.annotation;

import com.quameria.spring.bean.CaptchaData;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;

/**
 * 验证码验证 AOP 切面，用于防止缺少验证码验证逻辑
 *
 * @see CaptchaValid
 * @see CaptchaData
 */
@Aspect
public abstract class CaptchaValidAbstractInterceptor {

    /**
     * Starts as true, so checking is active until disable() is called.
     */
    private boolean enable = true;

    protected CaptchaValidAbstractInterceptor() {
    }

    @Pointcut("@annotation(com.quameria.spring.annotation.CaptchaValid)")
    public void captchaPointCut() {
    }

    @Before("captchaPointCut()")
    public void doBefore(JoinPoint jp) {
        if (!enable) {
            return;
        }
        if (jp.getSignature() instanceof MethodSignature ms) {
            Object[] args = jp.getArgs();
            for (Object arg : args) {
                if (arg instanceof CaptchaData<?> captchaData) {
                    verify(captchaData.getCaptchaId(), captchaData.getCaptcha());
                    // Only the first CaptchaData argument is verified; later ones are ignored.
                    return;
                }
            }
        }
    }

    /**
     * 验证码验证抽象方法
     * <p>
     * 若验证无效则抛出异常阻断流程
     *
     * @param captchaId 验证码 ID
     * @param captcha   验证码值
     */
    protected abstract void verify(String captchaId, String captcha);

    /**
     * 启用验证码验证
     */
    public void enable() {
        enable = true;
    }

    /**
     * 禁用验证码验证
     */
    public void disable() {
        enable = false;
    }

}
