/*
 * Applies a login check to handlers marked with RequiredToken: the base interceptor is told which
 * annotation to look for, and beforeRun resolves the current login user through UserLoginService.
 */
package com.quameria.api.annotation;

import com.quameria.api.modules.user.service.UserLoginService;
import com.quameria.spring.annotation.RequiredToken;
import com.quameria.spring.annotation.RequiredTokenAbstractInterceptor;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * {@link RequiredToken} 接口须携带有效登录令牌，否则抛出 not found token / invalid token
 */
@Component
public class RequiredTokenInterceptor extends RequiredTokenAbstractInterceptor<RequiredToken> {

    private final UserLoginService userLoginService;

    public RequiredTokenInterceptor(@Lazy UserLoginService userLoginService) {
        super(RequiredToken.class);
        this.userLoginService = userLoginService;
    }

    @Override
    protected boolean beforeRun(HttpServletRequest req, HttpServletResponse resp) {
        userLoginService.getRequireLoginUser();
        return true;
    }
}
