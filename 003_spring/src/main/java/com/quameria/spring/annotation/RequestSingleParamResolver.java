/*
 * Binds one handler-method parameter from a JSON request body. supportsParameter picks out
 * parameters marked with RequestSingleParam, and resolveArgument reads the whole body, finds the
 * member whose key equals the parameter's name, and converts it to Long, Integer or String. Each
 * failure (no servlet request, non-object body, missing key, unsupported type) ends in a
 * TimiException with its own code.
 */
package com.quameria.spring.annotation;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quameria.io.IO;
import com.quameria.java.bean.timi.TimiCode;
import com.quameria.java.bean.timi.TimiException;

import jakarta.annotation.Nonnull;
import jakarta.servlet.http.HttpServletRequest;

import org.springframework.core.MethodParameter;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;

/**
 * 适配单个属性 RequestBody，目标方法形参上添加
 * <pre>
 * &#064;RequestSingleParam Long id
 * RequestBody     {"id":123}
 * </pre>
 */
@Component
@Deprecated
public class RequestSingleParamResolver implements HandlerMethodArgumentResolver {

    @Override
    public boolean supportsParameter(MethodParameter parameter) {
        return parameter.hasParameterAnnotation(RequestSingleParam.class);
    }

    @Override
    public Object resolveArgument(@Nonnull MethodParameter parameter,
                                  ModelAndViewContainer mavContainer,
                                  NativeWebRequest webRequest,
                                  WebDataBinderFactory binderFactory
    ) throws Exception {
        HttpServletRequest request = webRequest.getNativeRequest(HttpServletRequest.class);
        if (request == null) throw new TimiException(TimiCode.REQUEST_BAD, "request illegal");

        // Text that is not valid JSON makes Gson throw here, before the object check runs. A
        // scalar such as 123 or an array parses fine and is rejected on the next line.
        JsonElement element = JsonParser.parseString(IO.toString(request.getInputStream()));
        if (!element.isJsonObject()) throw new TimiException(TimiCode.ARG_BAD, "not json object");

        JsonObject object = element.getAsJsonObject();

        String parameterName = parameter.getParameterName();
        if (!object.has(parameterName)) throw new TimiException(TimiCode.ARG_MISS, "not found " + parameterName + " param");

        JsonElement el = object.get(parameterName);

        // The checks run in order and test whether the declared type can hold the value, so a
        // parameter declared as Long, Number or Object matches here first. With {"id":123} and
        // Object id, the result is 123L, not an Integer.
        if (parameter.getParameterType().isAssignableFrom(Long.class)) {
            return el.getAsLong();
        }
        if (parameter.getParameterType().isAssignableFrom(Integer.class)) {
            return el.getAsInt();
        }
        if (parameter.getParameterType().isAssignableFrom(String.class)) {
            return el.getAsString();
        }
        throw new TimiException(TimiCode.ERROR, "not support parameter type");
    }
}
