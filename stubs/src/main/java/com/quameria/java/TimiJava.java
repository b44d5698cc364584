// Stands in for the maker's com.quameria.java.TimiJava (no registry serves it): the static helpers the tree calls.
package com.quameria.java;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public interface TimiJava {

    /** null, or an empty text, collection, map, array or Optional */
    static boolean isEmpty(Object o) {
        return switch (o) {
            case null -> true;
            case CharSequence s -> s.isEmpty();
            case Collection<?> c -> c.isEmpty();
            case Map<?, ?> m -> m.isEmpty();
            case Optional<?> op -> op.isEmpty();
            default -> o.getClass().isArray() && Array.getLength(o) == 0;
        };
    }

    static boolean isNotEmpty(Object o) {
        return !isEmpty(o);
    }

    static <T> T defaultIfNull(T value, T def) {
        return value != null ? value : def;
    }

    static <T> T defaultIfEmpty(T value, T def) {
        return isEmpty(value) ? def : value;
    }

    @SafeVarargs
    static <T> T firstNotEmpty(T... values) {
        for (T value : values) {
            if (isNotEmpty(value)) {
                return value;
            }
        }
        return null;
    }

    static <T> Iterable<T> safeIterable(Iterable<T> iterable) {
        return iterable == null ? List.of() : iterable;
    }

    static String serializeThrowable(Throwable e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
