/*
 * Resolves a message code to display text: an empty code gives an empty string, a null language
 * means zh_CN, and the code is looked up through MultilingualService. The found template, or the
 * code itself when there is no row or no text for that language, is run through brace-placeholder
 * interpolation with the given arguments.
 */
package com.quameria.api.util;

import com.quameria.api.modules.common.entity.Multilingual;
import com.quameria.api.modules.common.service.MultilingualService;
import com.quameria.java.TimiJava;
import com.quameria.java.bean.Language;
import com.quameria.lang.message.MessageResolver;
import com.quameria.utils.StringInterpolator;

import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * 基于 Redis 多语言表的消息解析器
 */
@Component
@RequiredArgsConstructor
public class RedisMessageResolver implements MessageResolver {

    /**
     * message 格式化工具
     */
    private static final StringInterpolator INTERPOLATOR = new StringInterpolator("\\{(.+?)\\}");

    /**
     * 多语言领域服务
     */
    private final MultilingualService multilingualService;

    /**
     * {@inheritDoc}
     */
    @Override
    public String resolve(String messageCode, Map<String, Object> messageArgs, Language.Enum language) {
        if (TimiJava.isEmpty(messageCode)) {
            return "";
        }
        Language.Enum actualLanguage = language == null ? Language.Enum.zh_CN : language;
        Multilingual multilingual = multilingualService.get(messageCode);
        if (multilingual == null) {
            // With no row the code itself serves as the template, so the caller still gets its
            // arguments filled in rather than empty text.
            return INTERPOLATOR.inject(messageCode, messageArgs);
        }
        String template = multilingual.getValue(actualLanguage);
        // Unlike the binder, an empty translation falls back to the code, not to the zh_CN text.
        if (TimiJava.isEmpty(template)) {
            return INTERPOLATOR.inject(messageCode, messageArgs);
        }
        return INTERPOLATOR.inject(template, messageArgs);
    }
}
