package com.quameria.api.annotation;

import com.quameria.api.bean.CorePermissionCode;
import com.quameria.api.bean.PermissionMatchMode;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 需要核心权限
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface RequireCorePermission {

    /**
     * 权限码
     *
     * @return 权限码
     */
    CorePermissionCode[] value();

    /**
     * 权限匹配模式
     */
    PermissionMatchMode mode() default PermissionMatchMode.ALL;
}
