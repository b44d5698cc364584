/*
 * Resolves handler parameters marked with RequestBodyValue from single fields of a JSON object
 * body. The body is read and parsed once per request, and the tree is cached as a request
 * attribute, so several annotated parameters of one handler share it. Each field is looked up by
 * the annotation value or the parameter name, then converted to the parameter's declared generic
 * type with the injected ObjectMapper.
 */
package com.quameria.spring.annotation;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.quameria.java.TimiJava;
import com.quameria.java.bean.ActionException;
import com.quameria.java.bean.ResultCode;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.core.MethodParameter;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;

/**
 * 解析 application/json 请求体中的单个 JSON 字段
 */
@Component
public class RequestBodyValueArgumentResolver implements HandlerMethodArgumentResolver {

    /**
     * The key is prefixed with the class name so the cached tree does not collide with other
     * request attributes.
     */
    private static final String REQUEST_BODY_JSON_NODE_ATTR = RequestBodyValueArgumentResolver.class.getName() + ".REQUEST_BODY_JSON_NODE";

    private final ObjectMapper objectMapper;

    public RequestBodyValueArgumentResolver(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    @Override
    public boolean supportsParameter(@NonNull MethodParameter parameter) {
        return parameter.hasParameterAnnotation(RequestBodyValue.class);
    }

    @Override
    public Object resolveArgument(
            @NonNull MethodParameter parameter,
            ModelAndViewContainer mavContainer,
            @NonNull NativeWebRequest webRequest,
            WebDataBinderFactory binderFactory
    ) throws Exception {
        RequestBodyValue bodyValue = parameter.getParameterAnnotation(RequestBodyValue.class);
        if (bodyValue == null) {
            return null;
        }
        HttpServletRequest request = webRequest.getNativeRequest(HttpServletRequest.class);
        ActionException.required(request, "not found request");
        assert request != null;
        JsonNode requestBody;
        Object cached = request.getAttribute(REQUEST_BODY_JSON_NODE_ATTR);
        if (cached instanceof JsonNode jsonNode) {
            // 请求体只能读取一次，后续参数复用已解析的节点
            requestBody = jsonNode;
        } else {
            byte[] bodyBytes = request.getInputStream().readAllBytes();
            // Requiring more than one byte rejects empty and one-byte bodies; "{}", the smallest
            // object, is two bytes.
            ActionException.requiredTrue(1 < bodyBytes.length, "empty request body");
            requestBody = objectMapper.readTree(bodyBytes);
            // Arrays and scalar bodies are refused, because field lookup needs an object.
            ActionException.requiredTrue(requestBody != null && requestBody.isObject(), "not object request body");
            request.setAttribute(REQUEST_BODY_JSON_NODE_ATTR, requestBody);
        }

        String fieldName = bodyValue.value();
        if (TimiJava.isEmpty(fieldName)) {
            // getParameterName can return null when parameter names are not available at runtime;
            // the next check turns that into ActionException.
            fieldName = parameter.getParameterName();
        }
        ActionException.required(fieldName, "not found @RequestBodyValue parameter name");
        JsonNode fieldNode = requestBody.get(fieldName);
        // An absent field and an explicit JSON null are treated alike: null when the field is
        // optional, and ARG_MISS when it is required.
        if (fieldNode == null || fieldNode.isMissingNode() || fieldNode.isNull()) {
            if (!bodyValue.required()) {
                return null;
            }
            throw new ActionException(ResultCode.ARG_MISS, "not found json field: %s".formatted(fieldName));
        }

        // Building the type from the generic parameter type keeps type arguments, so a List<Long>
        // parameter has its elements converted as Long.
        return objectMapper.treeToValue(fieldNode, objectMapper.getTypeFactory().constructType(parameter.getGenericParameterType()));
    }
}
