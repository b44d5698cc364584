// Stands in for the maker's com.quameria.lang.message.MessageResolver: resolves a message code for a language; as a MultilingualResolver it also serves the error handler.
package com.quameria.lang.message;

import com.quameria.java.bean.Language;
import com.quameria.lang.MultilingualResolver;

import java.util.Map;

public interface MessageResolver extends MultilingualResolver {

    String resolve(String messageCode, Map<String, Object> messageArgs, Language.Enum language);

    @Override
    default Messages map(Language.Enum language) {
        return (messageCode, messageArgs) -> resolve(messageCode, messageArgs, language);
    }
}
