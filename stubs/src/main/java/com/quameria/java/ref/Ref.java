// Stands in for the maker's com.quameria.java.ref.Ref: the reflection helpers the tree calls.
package com.quameria.java.ref;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public final class Ref {

    private Ref() {
    }

    /** the enum constant of this name (case ignored: TimiSpring passes Accept-Language ranges, which are lower case), or null */
    public static <T> T toType(Class<T> type, String value) {
        if (value == null || !type.isEnum()) {
            return null;
        }
        for (T constant : type.getEnumConstants()) {
            if (((Enum<?>) constant).name().equalsIgnoreCase(value)) {
                return constant;
            }
        }
        return null;
    }

    public static <T> T getFieldValue(Object target, Field field, Class<T> type) throws IllegalAccessException {
        field.setAccessible(true);
        return type.cast(field.get(target));
    }

    public static void setFieldValue(Object target, Field field, Object value) throws IllegalAccessException {
        field.setAccessible(true);
        field.set(target, value);
    }

    /** instance fields of the class and its superclasses, superclass fields first */
    public static List<Field> listAllFields(Class<?> type) {
        List<Field> list = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            List<Field> own = new ArrayList<>();
            for (Field f : c.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers()) && !f.isSynthetic()) {
                    own.add(f);
                }
            }
            list.addAll(0, own);
        }
        return list;
    }
}
