// Stands in for the maker's com.quameria.network.ArgMap: request arguments as a query string or a form body.
package com.quameria.network;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.hc.client5.http.entity.UrlEncodedFormEntity;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.message.BasicNameValuePair;

public class ArgMap<K, V> extends LinkedHashMap<K, V> {

    public static <K, V> ArgMap<K, V> of(K key, V value) {
        ArgMap<K, V> map = new ArgMap<>();
        map.put(key, value);
        return map;
    }

    /** base?k=v&amp;... (null values left out) */
    public String toURL(String base) {
        String query = entrySet().stream().filter(e -> e.getValue() != null)
                .map(e -> encode(e.getKey()) + "=" + encode(e.getValue()))
                .collect(Collectors.joining("&"));
        return query.isEmpty() ? base : base + (base.contains("?") ? "&" : "?") + query;
    }

    /** a form-urlencoded body */
    public HttpEntity toEntity() {
        List<NameValuePair> list = entrySet().stream().filter(e -> e.getValue() != null)
                .map(e -> (NameValuePair) new BasicNameValuePair(String.valueOf(e.getKey()), String.valueOf(e.getValue())))
                .toList();
        return new UrlEncodedFormEntity(list, StandardCharsets.UTF_8);
    }

    private static String encode(Object o) {
        return URLEncoder.encode(String.valueOf(o), StandardCharsets.UTF_8);
    }
}
