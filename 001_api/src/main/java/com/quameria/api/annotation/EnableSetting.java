/*
 * Declares which module settings must be enabled for an annotated handler method. There is one
 * enum-array attribute per Setting module, and logic chooses whether all of the listed settings or
 * any one of them must be on.
 */
package com.quameria.api.annotation;

import com.quameria.api.modules.common.entity.Setting;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 设置启用
 *
 * @see EnableSettingInterceptor
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface EnableSetting {

    /**
     * 需要启用的设置项，每个模块一个属性
     */
    Setting.Module.Common[] common() default {};

    Setting.Module.Domain[] domain() default {};

    Setting.Module.ForeverMC[] foreverMC() default {};

    Setting.Module.Multilingual[] multilingual() default {};

    Setting.Module.Gitea[] gitea() default {};

    Setting.Module.Music[] music() default {};

    Setting.Module.Journal[] journal() default {};

    Setting.Module.TempFile[] tempFile() default {};

    Setting.Module.User[] user() default {};

    Setting.Module.System[] system() default {};

    Setting.Module.SystemStatus[] systemStatus() default {};

    /**
     * 逻辑判断
     */
    Logic logic() default Logic.AND;

    /**
     * 未启用返回消息
     */
    String message() default "service.offline";

    /**
     * With AND, every listed setting must be enabled, and an annotation listing none passes. With
     * OR, at least one must be, and an annotation listing none blocks the request.
     */
    enum Logic {
        AND, OR
    }
}
