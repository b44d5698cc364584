/*
 * Turns exceptions raised while handling a request into the unified Response body. It picks a
 * result code and message code by exception type, then resolves the message code into text for the
 * request's language. Most handlers call ignoreCommittedBinaryResponse and return null when the
 * response is already committed or has a content type that is neither JSON nor text, so no JSON is
 * written over it. Every response is built by the three-argument fail, which calls resolveMessage;
 * that method falls back to the raw message code, or to the result code when the message code is
 * empty. The handlers carry IgnoreGlobalReturn, so the return handler's supports check excludes
 * them.
 */
package com.quameria.spring.util;

import com.quameria.java.TimiJava;
import com.quameria.java.bean.ActionError;
import com.quameria.java.bean.ActionException;
import com.quameria.java.bean.Response;
import com.quameria.java.bean.ResultCode;
import com.quameria.lang.MultilingualResolver;
import com.quameria.spring.TimiSpring;
import com.quameria.spring.annotation.IgnoreGlobalReturn;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.validation.ValidationException;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.TypeMismatchException;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.converter.HttpMessageConversionException;
import org.springframework.validation.BindException;
import org.springframework.validation.FieldError;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * 全局异常处理器，拦截并处理应用程序中的各类异常，
 * 并返回标准化的错误响应
 * <p>
 * 主要处理以下异常类型：
 * - 参数验证异常 (BindException、ValidationException、MethodArgumentNotValidException、TypeMismatchException)
 * - HTTP 消息转换异常 (HttpMessageConversionException)
 * - HTTP 报文解析错误 (ServletException)
 * - 其它系统异常
 *
 */
@RestControllerAdvice
public class GlobalExceptionHandler {

    private static final Logger log = LoggerFactory.getLogger(GlobalExceptionHandler.class);

    /**
     * 当前运行环境，用于控制错误日志的详细程度
     */
    @Value("${spring.profiles.active}")
    private String env;
    /**
     * Held as an ObjectProvider so the handler still starts when no MultilingualResolver bean
     * exists; in that case resolveMessage keeps the raw message code.
     */
    private final ObjectProvider<MultilingualResolver> multilingualResolverProvider;

    /**
     * 构造函数，注入多语言解析器
     *
     * @param multilingualResolverProvider 多语言解析器提供者
     */
    public GlobalExceptionHandler(ObjectProvider<MultilingualResolver> multilingualResolverProvider) {
        this.multilingualResolverProvider = multilingualResolverProvider;
    }

    /**
     * 处理 HTTP 消息转换异常，当请求中的内容无法正确解析时触发
     *
     * @param e 消息转换异常
     * @return 错误响应
     */
    @IgnoreGlobalReturn
    @ExceptionHandler(HttpMessageConversionException.class)
    public Object conversionException(HttpMessageConversionException e) {
        // The message alone is always logged at warn level. The stack trace is added only when the
        // profile contains "dev" or debug logging is on.
        log.warn(e.getMessage());

        // 开发环境或调试级别下记录详细错误
        if (env.contains("dev") || log.isDebugEnabled()) {
            log.error("conversion error", e);
        }

        // 响应已提交或已是非 JSON 内容时不再写统一 Response
        if (ignoreCommittedBinaryResponse()) {
            return null;
        }

        // 返回通用错误信息，不暴露具体错误细节
        return fail(ResultCode.ARG_BAD, "invalid.body");
    }

    /**
     * 处理 Servlet 异常，通常与 HTTP 请求头部相关
     *
     * @param e Servlet异常
     * @return 错误响应
     */
    @IgnoreGlobalReturn
    @ExceptionHandler(ServletException.class)
    public Object headerException(ServletException e) {
        // Uses the same logging and committed-response handling as conversionException, but maps
        // to REQUEST_BAD with invalid.request.
        log.warn(e.getMessage());

        // 开发环境或调试级别下记录详细错误
        if (env.contains("dev") || log.isDebugEnabled()) {
            log.error("header error", e);
        }

        // 响应已提交或已是非 JSON 内容时不再写统一 Response
        if (ignoreCommittedBinaryResponse()) {
            return null;
        }

        // 返回通用错误信息
        return fail(ResultCode.REQUEST_BAD, "invalid.request");
    }

    /**
     * 处理参数相关异常，包括 BindException、ValidationException、MethodArgumentNotValidException、TypeMismatchException
     *
     * @param e 参数异常
     * @return 错误响应
     */
    @IgnoreGlobalReturn
    @ExceptionHandler({
        BindException.class, ValidationException.class, MethodArgumentNotValidException.class, TypeMismatchException.class
    })
    public Response<?> paramsException(Exception e) {
        // 对于方法参数验证异常，返回具体字段错误
        if (e instanceof MethodArgumentNotValidException subE) {
            // Only the first field error is reported, formatted as "[field] message"; for example,
            // field name with message "must not be blank" becomes "[name] must not be blank". That
            // text is passed as the message code, and resolveMessage returns it unchanged when the
            // resolver finds nothing for it.
            log.warn("request error", e);
            FieldError error = subE.getBindingResult().getFieldError();
            if (error != null) {
                return fail(ResultCode.ARG_BAD, "[%s] %s".formatted(error.getField(), error.getDefaultMessage()));
            }
        }

        // 根据环境记录相应级别的错误日志
        if (env.startsWith("dev") || log.isDebugEnabled()) {
            log.error("request error", e);
        }

        // 返回通用参数错误信息
        return fail(ResultCode.REQUEST_BAD, "invalid.arg");
    }

    /**
     * 处理所有其它未被特定处理器捕获的异常，作为最后的兜底处理
     *
     * @param e 捕获的异常
     * @return 错误响应
     */
    @IgnoreGlobalReturn
    @ExceptionHandler(Throwable.class)
    public Object error(Throwable e) {
        // 处理框架自定义异常
        if (e instanceof ActionException timiE) {
            // Traces are logged unless the profile starts with "prod"; debug logging turns them
            // back on.
            if (!env.startsWith("prod") || log.isDebugEnabled()) {
                log.error(timiE.getMessage(), e);
            }
            if (ignoreCommittedBinaryResponse()) {
                return null;
            }
            return fail(timiE);
        }

        // 处理底层错误
        if (e instanceof ActionError actionE) {
            // An ActionError is always logged with its trace, and its own code, message code and
            // arguments go into the response.
            log.error(actionE.getMessage(), e);
            if (ignoreCommittedBinaryResponse()) {
                return null;
            }
            return fail(actionE.getCode(), actionE.getMessageCode(), actionE.getMessageArgs());
        }

        // 处理其它未预期的异常
        log.error("fatal error", e);
        if (ignoreCommittedBinaryResponse()) {
            return null;
        }
        return fail(ResultCode.ERROR, "service.error");
    }

    /**
     * 从框架异常构建错误响应
     *
     * @param e 框架异常
     * @return 错误响应
     */
    private Response<?> fail(ActionException e) {
        // Copies code, message code and arguments from the exception, so an ActionException yields
        // the same shape of response as an ActionError.
        return fail(e.getCode(), e.getMessageCode(), e.getMessageArgs());
    }

    /**
     * 构建错误响应
     *
     * @param code 错误码
     * @param messageCode 错误信息
     * @return 错误响应
     */
    private Response<?> fail(ResultCode code, String messageCode) {
        return fail(code, messageCode, null);
    }

    /**
     * 构建错误响应
     *
     * @param code 错误码
     * @param messageCode 错误信息
     * @param messageArgs 消息参数
     * @return 错误响应
     */
    private Response<?> fail(ResultCode code, String messageCode, Map<String, Object> messageArgs) {
        // messageCode stores the code and arguments on the Response; setMessage then adds the text
        // resolved for the current request language.
        Response<?> result = new Response<>(code).messageCode(messageCode, messageArgs);
        result.setMessage(resolveMessage(code, messageCode, messageArgs));
        return result;
    }

    /**
     * 按当前请求语言解析 message，未配置解析器或无法命中消息时保留原始 message
     *
     * @param code 错误码
     * @param messageCode 消息编码
     * @param messageArgs 消息参数
     * @return 解析后的消息
     */
    private String resolveMessage(ResultCode code, String messageCode, Map<String, Object> messageArgs) {
        if (TimiJava.isEmpty(messageCode)) {
            // With no message code, the result code's string form becomes the message.
            return code.toString();
        }
        try {
            // getIfAvailable returns null when no resolver bean is defined, which leaves the code
            // untranslated.
            MultilingualResolver messageResolver = multilingualResolverProvider.getIfAvailable();
            if (messageResolver == null) {
                return messageCode;
            }
            // map selects the resolver for the request's language, and message looks up the code
            // with its arguments. An empty lookup result falls back to the code.
            String message = messageResolver.map(TimiSpring.getLanguage()).message(messageCode, messageArgs);
            return TimiJava.isEmpty(message) ? messageCode : message;
        } catch (Exception e) {
            // 解析失败时直接保留原始 messageCode
            log.error("message resolve error", e);
            // A failing resolver is only logged, so resolving the message never replaces the error
            // response being built.
            return messageCode;
        }
    }

    /**
     * 判断当前响应是否已经不适合再写统一 Response
     *
     * @return true=响应已开始输出非 JSON 内容或已提交
     */
    private boolean ignoreCommittedBinaryResponse() {
        HttpServletResponse response = TimiSpring.getResponse();
        // When no current response is available, the JSON body is written as usual.
        if (response == null) {
            return false;
        }
        if (response.isCommitted()) {
            // A committed response has already sent its status and headers, so a JSON body can no
            // longer be placed cleanly.
            return true;
        }
        String contentType = response.getContentType();
        if (contentType == null || contentType.isBlank()) {
            // No content type yet means no other output format has been chosen, so JSON may still
            // be written.
            return false;
        }
        String lowerContentType = contentType.toLowerCase();
        return !lowerContentType.contains("json") && !lowerContentType.startsWith("text/");
    }
}
