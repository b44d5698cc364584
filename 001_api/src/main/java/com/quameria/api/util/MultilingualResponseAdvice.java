/*
 * Response-body hook that runs on every controller response just before it is written. It hands
 * the body to MultilingualFieldBinder so annotated name fields are filled in, then returns the
 * same object unchanged. Highest precedence puts it ahead of other body advices, which is the
 * order the class comment relies on.
 */
package com.quameria.api.util;

import lombok.RequiredArgsConstructor;

import org.springframework.core.MethodParameter;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.lang.NonNull;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.servlet.mvc.method.annotation.ResponseBodyAdvice;

/**
 * 返回体写出前回填 {@link com.quameria.api.annotation.MultilingualField} 字段；先于统一返回包装执行，
 * 以便遍历原始返回对象
 */
@Order(Ordered.HIGHEST_PRECEDENCE)
@RestControllerAdvice
@RequiredArgsConstructor
public class MultilingualResponseAdvice implements ResponseBodyAdvice<Object> {

    private final MultilingualFieldBinder multilingualFieldBinder;

    @Override
    public boolean supports(@NonNull MethodParameter returnType, @NonNull Class<? extends HttpMessageConverter<?>> converterType) {
        // Applies to every return type and converter, so no response skips the binder.
        return true;
    }

    @Override
    public Object beforeBodyWrite(Object body, @NonNull MethodParameter returnType, @NonNull MediaType selectedContentType,
                                  @NonNull Class<? extends HttpMessageConverter<?>> selectedConverterType,
                                  @NonNull ServerHttpRequest request, @NonNull ServerHttpResponse response) {
        // The binder works on the body in place, and the same reference goes on to later advices.
        multilingualFieldBinder.bind(body);
        return body;
    }
}
