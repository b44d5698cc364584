/*
 * A Spring MVC interceptor that calls beforeRun only for controller methods carrying the
 * annotation type given to the constructor. Every other request passes unchecked. Subclasses pick
 * the marker annotation, which is often RequiredToken, and return false from beforeRun to stop the
 * request.
 */
package com.quameria.spring.annotation;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.lang.annotation.Annotation;

import org.springframework.lang.NonNull;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * Token 拦截器，会在访问接口前检查是否通过认证，无指定注解的接口会直接 return true
 *
 * @see RequiredToken
 */
public abstract class RequiredTokenAbstractInterceptor<A extends Annotation> implements HandlerInterceptor {

    private final Class<A> annotation;

    public RequiredTokenAbstractInterceptor(Class<A> annotation) {
        this.annotation = annotation;
    }

    @Override
    public boolean preHandle(@NonNull HttpServletRequest req, @NonNull HttpServletResponse resp, @NonNull Object handler) {
        if (handler instanceof HandlerMethod hm) {
            // Looks up the configured annotation type on the handler method; a null result means
            // the method is not protected.
            A requiredTokenAnnotation = hm.getMethodAnnotation(annotation);
            if (requiredTokenAnnotation == null) {
                return true;
            }
            return beforeRun(req, resp);
        }
        // Handlers that are not controller methods are always allowed.
        return true;
    }

    /**
     * 验证逻辑抽象方法
     *
     * @param req  {@link HttpServletRequest}
     * @param resp {@link HttpServletResponse}
     * @return 放行返回 true，否则返回 false
     */
    protected abstract boolean beforeRun(HttpServletRequest req, HttpServletResponse resp);

}
