package com.quameria.api.modules.journal.bean;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 注解必须上传账号
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface RequiredUploadPermission {}
