// Stands in for the maker's com.quameria.utils.Decoder: URL and Base64 decoding.
package com.quameria.utils;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class Decoder {

    private Decoder() {
    }

    public static String url(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    public static byte[] base64(String s) {
        return Base64.getMimeDecoder().decode(s);
    }
}
