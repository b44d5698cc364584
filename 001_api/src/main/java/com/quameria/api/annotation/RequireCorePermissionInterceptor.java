/*
 * Enforces RequireCorePermission before a handler runs. It turns the annotated CorePermissionCode
 * constants into their string values and passes them to PermissionChecker under ModuleCode.CORE,
 * using checkAny or checkAll by mode. preHandle always returns true, so any refusal has to come
 * from PermissionChecker rather than from the return value.
 */
package com.quameria.api.annotation;

import com.quameria.api.bean.CorePermissionCode;
import com.quameria.api.bean.ModuleCode;
import com.quameria.api.bean.PermissionMatchMode;
import com.quameria.api.modules.user.service.PermissionChecker;
import com.quameria.java.TimiJava;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Arrays;

import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;

@Component
public class RequireCorePermissionInterceptor implements HandlerInterceptor {

    private final PermissionChecker permissionChecker;

    public RequireCorePermissionInterceptor(PermissionChecker permissionChecker) {
        this.permissionChecker = permissionChecker;
    }

    @Override
    public boolean preHandle(@NonNull HttpServletRequest req, @NonNull HttpServletResponse resp, @NonNull Object handler) {
        if (handler instanceof HandlerMethod handlerMethod) {
            // A method-level annotation replaces the class-level one entirely; the two are never
            // merged.
            RequireCorePermission annotation = handlerMethod.getMethodAnnotation(RequireCorePermission.class);
            if (annotation == null) {
                // findMergedAnnotation also searches superclasses, interfaces and
                // meta-annotations, so one class-level annotation covers every handler in that
                // controller that has none of its own.
                annotation = AnnotatedElementUtils.findMergedAnnotation(handlerMethod.getBeanType(), RequireCorePermission.class);
            }
            // The handler method's annotation is read first, then the controller class's; a missing
            // annotation or an empty code list lets the request through.
            if (annotation == null || TimiJava.isEmpty(annotation.value())) {
                return true;
            }
            // For example, {USER_READ, ROLE_READ} becomes ["USER:READ", "ROLE:READ"].
            String[] permissionCodeList = Arrays.stream(annotation.value())
                    .map(CorePermissionCode::getValue)
                    .toArray(String[]::new);
            // Only ANY selects checkAny; ALL, the default, goes to checkAll.
            if (annotation.mode() == PermissionMatchMode.ANY) {
                permissionChecker.checkAny(ModuleCode.CORE, permissionCodeList);
            } else {
                permissionChecker.checkAll(ModuleCode.CORE, permissionCodeList);
            }
            return true;
        }
        return true;
    }
}
