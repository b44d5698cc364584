// Stands in for the maker's com.quameria.lang.MultilingualResolver: resolves message codes into the text of one language.
package com.quameria.lang;

import com.quameria.lang.bean.Language;

import java.util.Map;

public interface MultilingualResolver {

    Messages map(Language.Enum language);

    @FunctionalInterface
    interface Messages {

        /** the text of the code with its {args} filled in, or null/empty when unknown */
        String message(String messageCode, Map<String, Object> messageArgs);
    }
}
