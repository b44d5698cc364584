// Stands in for the maker's com.quameria.utils.Encoder: URL query encoding.
package com.quameria.utils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.stream.Collectors;

public final class Encoder {

    private Encoder() {
    }

    /** a=1&amp;b=2 (no leading ?), values URL-encoded, null values left out */
    public static String urlArgs(Map<String, Object> args) {
        return args.entrySet().stream().filter(e -> e.getValue() != null)
                .map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "=" + URLEncoder.encode(String.valueOf(e.getValue()), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
    }
}
