package com.quameria.spring.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.quameria.java.bean.Response;
import com.quameria.java.bean.ResultCode;
import com.quameria.spring.TimiSpring;
import com.quameria.spring.annotation.IgnoreGlobalReturn;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.MethodParameter;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.lang.NonNull;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.servlet.mvc.method.annotation.ResponseBodyAdvice;

/**
 * 全局返回值处理器，统一处理 API 返回结果的格式
 * <p>
 * 此类实现 ResponseBodyAdvice 接口，在控制器方法返回值被序列化为 HTTP 响应体之前
 * 将返回值包装为统一的 Response 格式，实现接口返回数据的标准化。
 * <p>
 * - 对象已经是 Response 类型则直接返回
 * - 非 Response 类型的对象，则包装为 ResultCode.SUCCESS 的 Response
 * - 响应码大于 30000 时记录警告日志
 */
@RestControllerAdvice
public class GlobalReturnHandler implements ResponseBodyAdvice<Object> {

    /**
     * 日志记录器
     */
    private static final Logger log = LoggerFactory.getLogger(GlobalReturnHandler.class);

    /**
     * JSON 序列化器
     */
    private final ObjectMapper objectMapper;

    /**
     * 构造函数，注入用于 JSON 序列化的 ObjectMapper
     *
     * @param objectMapper JSON 序列化器
     */
    public GlobalReturnHandler(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    /**
     * 确定此处理器是否应该处理给定的返回类型
     * <p>
     * 标注了 IgnoreGlobalReturn 的控制器方法不处理
     *
     * @param returnType 控制器方法的返回类型
     * @param converterType 选择的消息转换器类型
     * @return 方法未标注 IgnoreGlobalReturn 时返回 true
     */
    @Override
    public boolean supports(@NonNull MethodParameter returnType, @NonNull Class<? extends HttpMessageConverter<?>> converterType) {
        // getMethod() is null only for constructor parameters, so handler return types always have
        // one. Exception handlers marked IgnoreGlobalReturn are skipped here.
        return Objects.requireNonNull(returnType.getMethod()).getAnnotation(IgnoreGlobalReturn.class) == null;
    }

    /**
     * 在写入响应体之前处理返回值
     * <p>
     * 如果响应体已经是 Response 类型，则直接返回
     * 否则将其包装为 ResultCode.SUCCESS 的 Response
     * 此外，响应码大于 30000 时记录警告日志
     *
     * @param body 控制器方法返回的对象
     * @param returnType 返回类型
     * @param selectedContentType 选择的内容类型
     * @param selectedConverterType 选择的消息转换器
     * @param request 当前请求
     * @param response 当前响应
     * @return 处理后的响应体，字符串转换器时为序列化后的 JSON，否则为 Response
     */
    @Override
    public Object beforeBodyWrite(
        Object body, @NonNull MethodParameter returnType, @NonNull MediaType selectedContentType,
        @NonNull Class<? extends HttpMessageConverter<?>> selectedConverterType,
        @NonNull ServerHttpRequest request, @NonNull ServerHttpResponse response
    ) {
        // 如果响应已经是 Response 类型，则直接使用，否则包装为成功响应
        Response<?> result;

        if (body instanceof Response<?> responseBody) {
            // An existing Response passes through unchanged, so codes and messages set by the
            // controller or exception handler are kept.
            result = responseBody;
        } else {
            // A null body is wrapped as well, giving a SUCCESS Response with null data.
            result = new Response<>(ResultCode.SUCCESS, body);
        }
        // 响应码大于 30000 视为异常响应，记录警告日志
        if (30000 < result.getCode()) {
            log.warn(
                "ID: {} Response -> Exception.{}.{}",
                TimiSpring.getRequest().getAttribute("TIMI_SPRING_REQUEST_ID"), result.getCode(), result.getMessage()
            );
        }

        // 字符串转换器无法直接写出 Response，需先序列化为 JSON 字符串
        if (StringHttpMessageConverter.class.isAssignableFrom(selectedConverterType)) {
            // Overrides the content type chosen for the String converter so the body is read as
            // JSON. For example, a controller returning "ok" sends the JSON of a SUCCESS Response
            // whose data is "ok".
            response.getHeaders().setContentType(MediaType.APPLICATION_JSON);
            try {
                return objectMapper.writeValueAsString(result);
            } catch (JsonProcessingException e) {
                // The checked JsonProcessingException cannot leave this override, so it is
                // rethrown unchecked and no body is written.
                throw new IllegalStateException("统一响应序列化失败", e);
            }
        }

        return result;
    }
}
