// Stands in for the maker's com.quameria.io.IOSize: byte size units and size texts such as "100MB".
package com.quameria.io;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class IOSize {

    public static final long KB = 1024;
    private static final Pattern SIZE = Pattern.compile("\\s*([\\d.]+)\\s*([KMGTP]?)I?B?\\s*");

    private IOSize() {
    }

    /** "100MB", "1.5 GB", "512K", "42" (bytes) → bytes */
    public static long parse(String text) {
        Matcher m = SIZE.matcher(text.toUpperCase(Locale.ROOT));
        if (!m.matches()) {
            throw new IllegalArgumentException("bad size: " + text);
        }
        return (long) (Double.parseDouble(m.group(1)) * Math.pow(KB, " KMGTP".indexOf(m.group(2).isEmpty() ? " " : m.group(2))));
    }
}
