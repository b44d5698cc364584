package com.quameria.spring.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 从 JSON 请求体中读取指定字段，并按方法参数类型绑定
 * <p>
 * 请求体由 {@link com.fasterxml.jackson.databind.ObjectMapper} 解析为 JSON 对象，
 * 在 {@link RequestBodyValueArgumentResolver} 中通过 {@link com.fasterxml.jackson.databind.JsonNode}
 * 缓存请求体，避免同一个请求内重复读取输入流
 */
@Documented
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface RequestBodyValue {

    /**
     * JSON 字段名称
     * <p>
     * 为空时使用方法参数名称
     *
     * @return JSON 字段名称
     */
    String value() default "";

    /**
     * 字段是否必填
     * <p>
     * 必填且字段不存在或为 null 时抛出异常
     *
     * @return true 字段必填；false 字段可缺失，缺失时返回 null
     */
    boolean required() default true;

}
