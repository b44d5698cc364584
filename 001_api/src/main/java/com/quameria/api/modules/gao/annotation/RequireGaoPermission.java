package com.quameria.api.modules.gao.annotation;

import com.quameria.api.bean.PermissionMatchMode;
import com.quameria.api.modules.gao.bean.GaoPermissionCode;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 同方法中的元素需求的权限码只能是同一模块
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface RequireGaoPermission {

  /**
   * 模块权限代码列表
   */
  GaoPermissionCode[] value();

  /**
   * 匹配模式，默认 ALL（AND 逻辑）
   */
  PermissionMatchMode mode() default PermissionMatchMode.ALL;
}
