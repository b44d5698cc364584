package com.quameria.spring.annotation;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import lombok.RequiredArgsConstructor;

import org.springframework.lang.NonNull;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * 接口速率限制 API 限流拦截器，用于防止有人短时间请求受限接口产生风暴
 */
@RequiredArgsConstructor
public abstract class RequestRateLimitAbstractInterceptor implements HandlerInterceptor {

    /**
     * 生成唯一标识
     *
     * @param hm {@link HandlerMethod}
     */
    protected String buildId(HandlerMethod hm) {
        return hm.getMethod().getDeclaringClass().getSimpleName() + "." + hm.getMethod().getName();
    }

    @Override
    public boolean preHandle(@NonNull HttpServletRequest req, @NonNull HttpServletResponse resp, @NonNull Object handler) {
        if (handler instanceof HandlerMethod hm) {
            RequestRateLimit requestRateLimit = hm.getMethodAnnotation(RequestRateLimit.class);
            if (requestRateLimit == null) {
                return true;
            }
            return beforeRun(req, resp, buildId(hm), requestRateLimit.inSeconds(), requestRateLimit.value());
        }
        return true;
    }

    /**
     * 验证逻辑抽象方法
     *
     * @param req       {@link HttpServletRequest}
     * @param resp      {@link HttpServletResponse}
     * @param id        当前方法 ID
     * @param inSeconds 限制时间
     * @param count     限制次数
     * @return 放行返回 true，否则返回 false
     */
    public abstract boolean beforeRun(HttpServletRequest req, HttpServletResponse resp, String id, int inSeconds, int count);

}
