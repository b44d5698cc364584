/*
 * Fills localized text into response objects: each field annotated with MultilingualField receives
 * the translation for the language id held in another field of the same object. bind makes two
 * passes over the same object graph. collectLangId gathers every non-empty id into an ordered set,
 * the callback loads them all in one batch, and fillValue writes the text for the request
 * language, falling back to zh_CN and filling placeholders from an optional Map field. Both passes
 * descend into collections, map values, arrays and non-simple fields, stop at library and value
 * types, and use an identity map so shared or cyclic objects are visited once. Per-class
 * reflection results are cached in two static maps shared by every instance.
 */
package com.quameria.spring.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.quameria.java.TimiJava;
import com.quameria.java.bean.CallbackArgReturn;
import com.quameria.lang.bean.Language;
import com.quameria.lang.bean.MultilingualValue;
import com.quameria.spring.TimiSpring;
import com.quameria.spring.annotation.MultilingualField;
import com.quameria.utils.StringInterpolator;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Path;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

/**
 * 响应对象多语言字段绑定器
 *
 * <p>
 * 负责扫描响应对象中的 langId，批量回调获取多语言对象，并按请求语言回填目标字段
 *
 */
@Slf4j
public class MultilingualFieldBinder {

    /**
     * 多语言占位符解析器
     */
    private static final StringInterpolator INTERPOLATOR = new StringInterpolator("\\{(.+?)\\}");

    /**
     * 遍历字段缓存
     */
    private static final Map<Class<?>, List<Field>> TRAVERSE_CACHE = new ConcurrentHashMap<>();

    /**
     * 绑定字段缓存
     */
    private static final Map<Class<?>, List<BindingField>> BINDING_CACHE = new ConcurrentHashMap<>();

    /**
     * 多语言批量获取回调
     */
    private final CallbackArgReturn<Collection<String>, ? extends Collection<? extends MultilingualValue>> callback;

    /**
     * 构造方法
     *
     * @param callback 多语言批量获取回调
     */
    public MultilingualFieldBinder(CallbackArgReturn<Collection<String>, ? extends Collection<? extends MultilingualValue>> callback) {
        this.callback = callback;
    }

    /**
     * 绑定多语言字段
     *
     * @param body 响应对象
     */
    public void bind(Object body) {
        if (body == null) {
            return;
        }
        // The LinkedHashSet drops duplicate ids, so each id is requested once however many objects
        // refer to it, and it keeps the order in which ids were first seen.
        LinkedHashSet<String> langIdSet = new LinkedHashSet<>();
        // Each pass gets its own identity map; reusing the first one would make the second pass
        // treat every object as already visited.
        collectLangId(body, new IdentityHashMap<>(), langIdSet);
        // When no ids are found, the callback is never called.
        if (langIdSet.isEmpty()) {
            return;
        }
        Map<String, MultilingualValue> multilingualMap = new LinkedHashMap<>();
        for (MultilingualValue item : callback.handler(langIdSet)) {
            // Values are keyed by id, so if the callback returns two items with the same id, the
            // later one wins. Ids the callback does not return leave their targets untouched.
            multilingualMap.put(item.getId(), item);
        }
        // The language is read once from the current request and used for every field in the
        // graph.
        fillValue(body, new IdentityHashMap<>(), multilingualMap, TimiSpring.getLanguage());
    }

    /**
     * 收集响应对象中的 langId
     *
     * @param current 当前对象
     * @param visited 已访问对象
     * @param langIdSet 语言 id 集合
     */
    private void collectLangId(Object current, IdentityHashMap<Object, Boolean> visited, LinkedHashSet<String> langIdSet) {
        switch (current) {
            case null -> {
                return;
            }
            case Collection<?> collection -> {
                // A collection or map is marked visited before its elements are walked, so one
                // that contains itself is walked only once. For maps, only the values are walked;
                // keys are never inspected.
                if (visited.put(current, Boolean.TRUE) != null) {
                    return;
                }
                for (Object item : collection) {
                    collectLangId(item, visited, langIdSet);
                }
                return;
            }
            case Map<?, ?> map -> {
                if (visited.put(current, Boolean.TRUE) != null) {
                    return;
                }
                for (Object item : map.values()) {
                    collectLangId(item, visited, langIdSet);
                }
                return;
            }
            default -> {}
        }
        // Arrays of any component type, including primitive ones, are walked through
        // java.lang.reflect.Array. Boxed elements such as Integer then stop at the simple-type
        // check.
        if (current.getClass().isArray()) {
            if (visited.put(current, Boolean.TRUE) != null) {
                return;
            }
            int length = Array.getLength(current);
            for (int i = 0; i < length; i++) {
                collectLangId(Array.get(current, i), visited, langIdSet);
            }
            return;
        }
        // Simple values cannot hold annotated fields, so the walk ends at them and they are never
        // added to the identity map.
        if (isSimpleValueType(current.getClass())) {
            return;
        }
        if (visited.put(current, Boolean.TRUE) != null) {
            return;
        }
        for (BindingField field : getBindingFields(current.getClass())) {
            // Only a String counts as an id; a langId field holding null or another type is
            // ignored.
            String langId = getStringValue(field.langIdField(), current);
            if (TimiJava.isNotEmpty(langId)) {
                langIdSet.add(langId);
            }
        }
        // After recording this object's own ids, the walk recurses into its container and
        // object-typed fields, so translated objects are found at any depth.
        for (Field field : getTraverseFields(current.getClass())) {
            collectLangId(getFieldValue(field, current), visited, langIdSet);
        }
    }

    /**
     * 回填多语言值
     *
     * @param current 当前对象
     * @param visited 已访问对象
     * @param multilingualMap 多语言数据
     * @param language 当前请求语言
     */
    private void fillValue(Object current, IdentityHashMap<Object, Boolean> visited, Map<String, MultilingualValue> multilingualMap, Language.Enum language) {
        // Uses the same traversal and visiting rules as collectLangId, so it reaches the same
        // objects whose ids were gathered.
        if (current == null) {
            return;
        }

        if (current instanceof Collection<?> collection) {
            if (visited.put(current, Boolean.TRUE) != null) {
                return;
            }
            for (Object item : collection) {
                fillValue(item, visited, multilingualMap, language);
            }
            return;
        }
        if (current instanceof Map<?, ?> map) {
            if (visited.put(current, Boolean.TRUE) != null) {
                return;
            }
            for (Object item : map.values()) {
                fillValue(item, visited, multilingualMap, language);
            }
            return;
        }
        if (current.getClass().isArray()) {
            if (visited.put(current, Boolean.TRUE) != null) {
                return;
            }
            int length = Array.getLength(current);
            for (int i = 0; i < length; i++) {
                fillValue(Array.get(current, i), visited, multilingualMap, language);
            }
            return;
        }
        if (isSimpleValueType(current.getClass())) {
            return;
        }
        if (visited.put(current, Boolean.TRUE) != null) {
            return;
        }
        for (BindingField field : getBindingFields(current.getClass())) {
            String langId = getStringValue(field.langIdField(), current);
            if (TimiJava.isEmpty(langId)) {
                continue;
            }
            MultilingualValue multilingual = multilingualMap.get(langId);
            // When the callback returned nothing for this id, the target field keeps its current
            // value.
            if (multilingual == null) {
                continue;
            }
            String value = multilingual.getValue(language);
            if (TimiJava.isEmpty(value)) {
                // The request language is tried first, then zh_CN. If both are empty, the target
                // is left as it was. For example, a value that has only zh_CN text, served to a
                // request in another language, gets the zh_CN text.
                value = multilingual.getValue(Language.Enum.zh_CN);
            }
            if (TimiJava.isEmpty(value)) {
                continue;
            }
            Map<String, Object> argMap = getArgMapValue(field.argMapField(), current);
            // Interpolation runs only when the configured Map field holds entries. The text goes
            // to INTERPOLATOR, whose pattern matches {key} placeholders.
            if (!argMap.isEmpty()) {
                value = INTERPOLATOR.inject(value, argMap);
            }
            // If interpolation produces empty text, the previous field value is kept.
            if (TimiJava.isEmpty(value)) {
                continue;
            }
            // A String is written regardless of the target's declared type, so the target must be
            // able to hold a String; otherwise Field.set throws IllegalArgumentException.
            setFieldValue(field.targetField(), current, value);
        }
        // Child fields are walked only after this object's own targets are filled.
        for (Field field : getTraverseFields(current.getClass())) {
            fillValue(getFieldValue(field, current), visited, multilingualMap, language);
        }
    }

    /**
     * 获取绑定字段配置
     *
     * @param clazz 类型
     * @return 绑定字段配置
     */
    private List<BindingField> getBindingFields(Class<?> clazz) {
        // computeIfAbsent builds each class's bindings once. A misconfigured annotation is logged
        // only on that first build and is then left out for the life of the cache.
        return BINDING_CACHE.computeIfAbsent(clazz, key -> {
            // getAllFields lists subclass fields before superclass ones, so when two fields share
            // a name, the superclass field is the one kept here.
            Map<String, Field> fieldMap = new LinkedHashMap<>();
            List<Field> declaredFieldList = getAllFields(key);
            for (Field field : declaredFieldList) {
                fieldMap.put(field.getName(), field);
            }
            List<BindingField> result = new ArrayList<>();
            for (Field field : declaredFieldList) {
                MultilingualField annotation = field.getAnnotation(MultilingualField.class);
                if (annotation == null) {
                    continue;
                }
                // annotation.value() names the field holding the language id, which may be
                // declared in this class or any superclass.
                Field langIdField = fieldMap.get(annotation.value());
                if (langIdField == null) {
                    log.warn("MultilingualField 配置错误，类 {} 不存在字段 {}", key.getName(), annotation.value());
                    continue;
                }
                Field argMapField = null;
                // argMap is optional. When it is named, the field must exist and have a Map type,
                // or the whole binding is skipped.
                if (TimiJava.isNotEmpty(annotation.argMap())) {
                    argMapField = fieldMap.get(annotation.argMap());
                    if (argMapField == null) {
                        log.warn("MultilingualField 配置错误，类 {} 不存在字段 {}", key.getName(), annotation.argMap());
                        continue;
                    }
                    if (!Map.class.isAssignableFrom(argMapField.getType())) {
                        log.warn("MultilingualField 配置错误，类 {} 字段 {} 不是 Map", key.getName(), annotation.argMap());
                        continue;
                    }
                }
                // argMapField stays null when no argMap was named, which getArgMapValue reads as
                // no placeholder values.
                result.add(new BindingField(field, langIdField, argMapField));
            }
            return result;
        });
    }

    /**
     * 获取可遍历字段
     *
     * @param clazz 类型
     * @return 可遍历字段
     */
    private List<Field> getTraverseFields(Class<?> clazz) {
        // Keeps the fields the walks descend into: every array, collection and map field, plus any
        // field whose declared type is not simple. A field declared as Object is kept and checked
        // again at run time.
        return TRAVERSE_CACHE.computeIfAbsent(clazz, key -> {
            List<Field> result = new ArrayList<>();
            for (Field field : getAllFields(key)) {
                if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                    continue;
                }
                // Collection and Map types are accepted before the simple-type test, because
                // java.util types would otherwise be rejected by the "java." package rule.
                if (field.getType().isArray() || Collection.class.isAssignableFrom(field.getType()) || Map.class.isAssignableFrom(field.getType())) {
                    field.setAccessible(true);
                    result.add(field);
                    continue;
                }
                if (isSimpleValueType(field.getType())) {
                    continue;
                }
                field.setAccessible(true);
                result.add(field);
            }
            return result;
        });
    }

    /**
     * 获取类型全部字段
     *
     * @param clazz 类型
     * @return 字段列表
     */
    private List<Field> getAllFields(Class<?> clazz) {
        List<Field> result = new ArrayList<>();
        Class<?> current = clazz;
        // Climbs from the class through its superclasses, stopping before Object. Every instance
        // field is made accessible here so later reads and writes of private fields succeed.
        while (current != null && current != Object.class) {
            for (Field field : current.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                    continue;
                }
                field.setAccessible(true);
                result.add(field);
            }
            current = current.getSuperclass();
        }
        return result;
    }

    /**
     * 读取字符串字段值
     *
     * @param field 字段
     * @param target 目标对象
     * @return 字符串值
     */
    private String getStringValue(Field field, Object target) {
        Object value = getFieldValue(field, target);
        // Any value that is not a String, null included, gives null, which callers treat as having
        // no id.
        if (value instanceof String string) {
            return string;
        }
        return null;
    }

    /**
     * 读取 Map 参数字段值
     *
     * @param field 字段
     * @param target 目标对象
     * @return Map 参数字段值
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> getArgMapValue(Field field, Object target) {
        // A missing argMap field or a non-Map value gives an empty immutable map, which fillValue
        // reads as nothing to interpolate.
        if (field == null) {
            return Map.of();
        }
        Object value = getFieldValue(field, target);
        if (value instanceof Map<?, ?> map) {
            // The cast is unchecked; keys are taken to be String placeholder names.
            return (Map<String, Object>) map;
        }
        return Map.of();
    }

    /**
     * 读取字段值
     *
     * @param field 字段
     * @param target 目标对象
     * @return 字段值
     */
    private Object getFieldValue(Field field, Object target) {
        try {
            return field.get(target);
        } catch (IllegalAccessException e) {
            // The checked exception is wrapped, with the class and field named, so the recursive
            // walks need no throws clause.
            throw new IllegalStateException("读取字段失败: %s#%s".formatted(target.getClass().getName(), field.getName()), e);
        }
    }

    /**
     * 写入字段值
     *
     * @param field 字段
     * @param target 目标对象
     * @param value 字段值
     */
    private void setFieldValue(Field field, Object target, Object value) {
        try {
            field.set(target, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("写入字段失败: %s#%s".formatted(target.getClass().getName(), field.getName()), e);
        }
    }

    /**
     * 判断是否为框架基础值类型
     *
     * @param clazz 类型
     * @return true=基础值类型
     */
    private boolean isSimpleValueType(Class<?> clazz) {
        // Simple types end both walks: primitives, enums, annotations, common value classes, IO
        // types, and anything in java., javax., jakarta., sun. or Jackson packages. For example,
        // java.util.Optional is simple by its package, so a value inside it is not walked.
        if (clazz.isPrimitive() || clazz.isEnum() || clazz.isAnnotation()) {
            return true;
        }
        if (CharSequence.class.isAssignableFrom(clazz)
            || Number.class.isAssignableFrom(clazz)
            || Boolean.class == clazz
            || Character.class == clazz
            || UUID.class == clazz
            || TemporalAccessor.class.isAssignableFrom(clazz)
            || Class.class == clazz
            || JsonNode.class.isAssignableFrom(clazz)
        ) {
            return true;
        }
        if (File.class.isAssignableFrom(clazz)
            || Path.class.isAssignableFrom(clazz)
            || InputStream.class.isAssignableFrom(clazz)
            || OutputStream.class.isAssignableFrom(clazz)
            || Reader.class.isAssignableFrom(clazz)
            || Writer.class.isAssignableFrom(clazz)
        ) {
            return true;
        }
        Package currentPackage = clazz.getPackage();
        // A type without package information is treated as walkable.
        if (currentPackage == null) {
            return false;
        }
        String packageName = currentPackage.getName();
        return packageName.startsWith("java.")
            || packageName.startsWith("javax.")
            || packageName.startsWith("jakarta.")
            || packageName.startsWith("sun.")
            || packageName.startsWith("com.fasterxml.jackson.");
    }

    /**
     * 绑定字段配置
     *
     * @param targetField 目标字段
     * @param langIdField 语言 id 字段
     * @param argMapField 语言参数字段
     */
    private record BindingField(Field targetField, Field langIdField, Field argMapField) {}

}
