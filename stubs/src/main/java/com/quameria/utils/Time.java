// Stands in for the maker's com.quameria.utils.Time: the clock and the date/time texts the tree calls.
package com.quameria.utils;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

public final class Time {

    /** compact stamp for file names */
    public static final Format serialize = new Format("yyyyMMddHHmmss");
    /** log line stamp */
    public static final Format longLog = new Format("yyyy-MM-dd HH:mm:ss.SSS");
    private static final Format dateTime = new Format("yyyy-MM-dd HH:mm:ss");

    private Time() {
    }

    public static long now() {
        return System.currentTimeMillis();
    }

    public static String nowString() {
        return toDateTime(now());
    }

    /** yyyy-MM-dd HH:mm:ss, or "" for null */
    public static String toDateTime(Long ms) {
        return ms == null ? "" : dateTime.format(ms);
    }

    public static final class Format {

        private final DateTimeFormatter formatter;

        public Format(String pattern) {
            formatter = DateTimeFormatter.ofPattern(pattern);
        }

        public String format(long ms) {
            return formatter.format(Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()));
        }
    }

    public static final class Media {

        private Media() {
        }

        /** a duration as HH:mm:ss.SSS */
        public static String toString(long ms) {
            return "%02d:%02d:%02d.%03d".formatted(ms / 3600000, ms / 60000 % 60, ms / 1000 % 60, ms % 1000);
        }
    }
}
