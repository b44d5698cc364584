/*
 * Checks, before a Spring MVC handler runs, the GAO permissions that @RequireGaoPermission on the
 * handler method demands. Only the method's own annotation is read, so a type-level annotation has
 * no effect here. Each code is turned into its string value and passed with ModuleCode.GAO to
 * PermissionChecker. preHandle returns true on every path, so a request is stopped only if the
 * checker call does not return normally.
 */
package com.quameria.api.modules.gao.annotation;

import com.quameria.api.bean.ModuleCode;
import com.quameria.api.bean.PermissionMatchMode;
import com.quameria.api.modules.gao.bean.GaoPermissionCode;
import com.quameria.api.modules.user.service.PermissionChecker;
import com.quameria.java.TimiJava;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Arrays;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * GAO 模块权限拦截器
 * <p>
 * 处理被 @RequireGaoPermission 标注的方法，验证用户权限
 */
@Component
public class RequireGaoPermissionInterceptor implements HandlerInterceptor {

  private final PermissionChecker permissionChecker;

  public RequireGaoPermissionInterceptor(PermissionChecker permissionChecker) {
    this.permissionChecker = permissionChecker;
  }

  @Override
  public boolean preHandle(@NonNull HttpServletRequest req, @NonNull HttpServletResponse resp,
                           @NonNull Object handler) {
    // Handlers other than controller methods have no method annotation to read, so they pass
    // unchecked.
    if (!(handler instanceof HandlerMethod handlerMethod)) {
      return true;
    }

    // 检查方法上的注解
    RequireGaoPermission annotation = handlerMethod.getMethodAnnotation(RequireGaoPermission.class);

    // 未标注或未要求权限时直接放行
    if (annotation == null || TimiJava.isEmpty(annotation.value())) {
      return true;
    }

    // 转换为字符串列表并使用 PermissionChecker 检查
    String[] permissionCodeList = Arrays.stream(annotation.value())
        .map(GaoPermissionCode::getValue)
        .toArray(String[]::new);

    // Any mode other than ANY, including the default ALL, falls through to checkAll.
    if (annotation.mode() == PermissionMatchMode.ANY) {
      permissionChecker.checkAny(ModuleCode.GAO, permissionCodeList);
    } else {
      permissionChecker.checkAll(ModuleCode.GAO, permissionCodeList);
    }

    return true;
  }
}
