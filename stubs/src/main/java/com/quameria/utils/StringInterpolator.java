// Stands in for the maker's com.quameria.utils.StringInterpolator: fills placeholders (group 1 of the regex is the key) from a map.
package com.quameria.utils;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringInterpolator {

    private final Pattern pattern;

    public StringInterpolator(String placeholderRegex) {
        pattern = Pattern.compile(placeholderRegex);
    }

    /** unknown keys keep their placeholder */
    public String inject(String template, Map<String, Object> args) {
        if (template == null || args == null) {
            return template;
        }
        return pattern.matcher(template).replaceAll(m -> Matcher.quoteReplacement(
                args.containsKey(m.group(1)) ? String.valueOf(args.get(m.group(1))) : m.group()));
    }
}
