/*
 * Translates multilingual codes held in a returned object graph into display text, using two walks
 * over the same graph. bind first walks it with collectLangId to gather every non-empty id held by
 * the fields that MultilingualField annotations point at, then loads all matching Multilingual
 * rows in one service call, then walks again with fillValue to write the chosen text into the
 * annotated fields. Both walks descend into collections, map values, arrays and the fields chosen
 * by getTraverseFields, and each walk has its own IdentityHashMap, so a shared or cyclic object is
 * handled once per walk. Per-class field lists live in two static caches shared by every call and
 * thread.
 */
package com.quameria.api.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.quameria.api.annotation.MultilingualField;
import com.quameria.api.modules.common.entity.Multilingual;
import com.quameria.api.modules.common.service.MultilingualService;
import com.quameria.java.TimiJava;
import com.quameria.java.bean.Language;
import com.quameria.spring.TimiSpring;
import com.quameria.utils.StringInterpolator;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.TypeVariable;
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

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * 多语言字段绑定器。
 *
 * <p>针对运行期返回对象进行一次统一的多语言代码翻译：
 * 1. 识别对象图中所有 {@link MultilingualField} 绑定字段
 * 2. 一次性批量加载对应 {@link Multilingual}
 * 3. 遍历整棵对象图并填充最终展示文本
 * </p>
 * <p>遍历粒度从对象属性下沉到可翻译字段，避免普通标量属性形成无意义递归。</p>
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class MultilingualFieldBinder {

    /**
     * message 模板占位符格式化工具。
     */
    private static final StringInterpolator INTERPOLATOR = new StringInterpolator("\\{(.+?)\\}");

    /**
     * 需要继续向下递归扫描的字段缓存。
     */
    private static final Map<Class<?>, List<Field>> TRAVERSE_CACHE = new ConcurrentHashMap<>();

    /**
     * 多语言绑定字段缓存。
     */
    private static final Map<Class<?>, List<BindingField>> BINDING_CACHE = new ConcurrentHashMap<>();

    /**
     * 多语言领域服务。
     */
    private final MultilingualService multilingualService;

    /**
     * 绑定最终展示文本。
     *
     * @param body 返回对象
     */
    public void bind(Object body) {
        if (body == null) {
            return;
        }
        LinkedHashSet<String> langIdSet = new LinkedHashSet<>();
        // The set keeps first-seen order and drops duplicates, so an id used by many objects in
        // the graph is requested from the service only once.
        collectLangId(body, new IdentityHashMap<>(), langIdSet);
        // With no ids the service is never called and no field is written, so graphs without
        // bindings cost only the first walk.
        if (langIdSet.isEmpty()) {
            return;
        }
        Map<String, Multilingual> multilingualMap = new LinkedHashMap<>();
        // Rows are keyed by their own id; if two rows carry the same id, the later one replaces
        // the earlier.
        for (Multilingual item : multilingualService.listByIdList(new ArrayList<>(langIdSet))) {
            multilingualMap.put(item.getId(), item);
        }
        // A fresh visited map is required because the first walk already marked every object, and
        // reusing it would stop fillValue at the root. The language is read once here, so every
        // field in one body gets the same language.
        fillValue(body, new IdentityHashMap<>(), multilingualMap, TimiSpring.getLanguage());
    }

    /**
     * 收集对象图中的所有多语言 ID。
     *
     * @param current    当前对象
     * @param visited    已访问对象图
     * @param langIdSet  收集结果
     */
    private void collectLangId(Object current, IdentityHashMap<Object, Boolean> visited,
                               LinkedHashSet<String> langIdSet) {
        if (current == null) {
            return;
        }
        // Collections, maps and arrays are checked before isSimpleValueType because most of them
        // live in java.* packages and would otherwise count as leaves. The container itself is
        // marked visited, so a list that contains itself stops.
        if (current instanceof Collection<?> collection) {
            if (visited.put(current, Boolean.TRUE) != null) {
                return;
            }
            for (Object item : collection) {
                collectLangId(item, visited, langIdSet);
            }
            return;
        }
        if (current instanceof Map<?, ?> map) {
            if (visited.put(current, Boolean.TRUE) != null) {
                return;
            }
            // Only map values are walked; ids inside map keys are never collected.
            for (Object item : map.values()) {
                collectLangId(item, visited, langIdSet);
            }
            return;
        }
        // java.lang.reflect.Array handles primitive arrays as well; their boxed elements are then
        // dropped as simple values.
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
        // Simple values are rejected before being marked, so strings and numbers never enter the
        // identity map.
        if (isSimpleValueType(current.getClass())) {
            return;
        }
        if (visited.put(current, Boolean.TRUE) != null) {
            return;
        }
        for (BindingField field : getBindingFields(current.getClass())) {
            // getStringValue turns a non-String id into null, so such a field contributes nothing,
            // like an empty one.
            String langId = getStringValue(field.langIdField(), current);
            if (TimiJava.isNotEmpty(langId)) {
                langIdSet.add(langId);
            }
        }
        // Ids on this object are gathered before its children, matching the order fillValue uses.
        for (Field field : getTraverseFields(current.getClass())) {
            collectLangId(getFieldValue(field, current), visited, langIdSet);
        }
    }

    /**
     * 填充对象图中的所有绑定结果。
     *
     * @param current     当前对象
     * @param visited     已访问对象图
     * @param multilingualMap 多语言映射
     * @param language    当前语言
     */
    private void fillValue(Object current, IdentityHashMap<Object, Boolean> visited,
                            Map<String, Multilingual> multilingualMap, Language.Enum language) {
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
            // An id with no loaded row leaves the target field unchanged.
            Multilingual multilingual = multilingualMap.get(langId);
            if (multilingual == null) {
                continue;
            }
            String value = multilingual.getValue(language);
            // When the requested language has no text, the zh_CN text is used; for example a row
            // with an empty value for the current language but a zh_CN value writes the zh_CN
            // value.
            if (TimiJava.isEmpty(value)) {
                value = multilingual.getZhCN();
            }
            if (TimiJava.isEmpty(value)) {
                continue;
            }
            // The map is empty when no argMap field is configured or its value is not a Map, and
            // then the template is written without interpolation.
            Map<String, Object> argMap = getArgMapValue(field.argMapField(), current);
            if (!argMap.isEmpty()) {
                // The pattern matches the shortest brace-wrapped run, so a template holding {a}{b}
                // yields two separate placeholder names a and b rather than one.
                value = INTERPOLATOR.inject(value, argMap);
            }
            // Text that interpolates to empty does not overwrite whatever the target already
            // holds.
            if (TimiJava.isEmpty(value)) {
                continue;
            }
            // A String is written, so the target field's type must accept a String; otherwise
            // Field.set throws IllegalArgumentException, which is not caught here.
            setFieldValue(field.targetField(), current, value);
        }
        // Children are filled after this object's own bindings.
        for (Field field : getTraverseFields(current.getClass())) {
            fillValue(getFieldValue(field, current), visited, multilingualMap, language);
        }
    }

    /**
     * 获取类上的多语言绑定字段。
     *
     * @param clazz 类型
     * @return 绑定字段列表
     */
    private List<BindingField> getBindingFields(Class<?> clazz) {
        // Binding metadata is built once per class and reused for every later call. The name map
        // is filled subclass first, so when a subclass and a superclass declare the same name, the
        // superclass field, put later, is the one kept.
        return BINDING_CACHE.computeIfAbsent(clazz, key -> {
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
                // The annotation's value names the field that holds the language id.
                Field langIdField = fieldMap.get(annotation.value());
                // A misconfigured binding is logged and dropped; because the result is cached, the
                // warning normally appears once per class.
                if (langIdField == null) {
                    log.warn("MultilingualField 配置错误，类 {} 不存在字段 {}",
                            key.getName(), annotation.value());
                    continue;
                }
                Field argMapField = null;
                // argMap is optional, but naming a missing or non-Map field drops the whole
                // binding, not just its arguments.
                if (TimiJava.isNotEmpty(annotation.argMap())) {
                    argMapField = fieldMap.get(annotation.argMap());
                    if (argMapField == null) {
                        log.warn("MultilingualField 配置错误，类 {} 不存在字段 {}",
                                key.getName(), annotation.argMap());
                        continue;
                    }
                    // The check is on the declared type, so a field declared as a Map subtype such
                    // as HashMap passes.
                    if (!Map.class.isAssignableFrom(argMapField.getType())) {
                        log.warn("MultilingualField 配置错误，类 {} 字段 {} 不是 Map",
                                key.getName(), annotation.argMap());
                        continue;
                    }
                }
                result.add(new BindingField(field, langIdField, argMapField));
            }
            return result;
        });
    }

    /**
     * 获取需要继续递归扫描的字段列表。
     *
     * @param clazz 类型
     * @return 递归字段列表
     */
    private List<Field> getTraverseFields(Class<?> clazz) {
        return TRAVERSE_CACHE.computeIfAbsent(clazz, key -> {
            List<Field> result = new ArrayList<>();
            for (Field field : getAllFields(key)) {
                if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                    continue;
                }
                // A field is kept when its declared type is an array, Collection, Map, type
                // variable or a non-simple type. Any other field declared as Object or another
                // java.* type is never descended into, even if it holds a bean at runtime.
                if (!field.getType().isArray()
                        && !(field.getGenericType() instanceof TypeVariable<?>)
                        && !Collection.class.isAssignableFrom(field.getType())
                        && !Map.class.isAssignableFrom(field.getType())
                        && isSimpleValueType(field.getType())) {
                    continue;
                }
                field.setAccessible(true);
                result.add(field);
            }
            return result;
        });
    }

    /**
     * 获取类及父类的所有字段。
     *
     * @param clazz 类型
     * @return 全量字段列表
     */
    private List<Field> getAllFields(Class<?> clazz) {
        // Walks from the class up to, but excluding, Object, listing the class's own fields before
        // inherited ones; static and synthetic fields are skipped.
        List<Field> result = new ArrayList<>();
        Class<?> current = clazz;
        while (current != null && current != Object.class) {
            for (Field field : current.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                    continue;
                }
                // Making each field accessible lets private fields be read and written through
                // reflection later.
                field.setAccessible(true);
                result.add(field);
            }
            current = current.getSuperclass();
        }
        return result;
    }

    /**
     * 读取字符串字段值。
     *
     * @param field 字段
     * @param target 目标对象
     * @return 字符串值
     */
    private String getStringValue(Field field, Object target) {
        Object value = getFieldValue(field, target);
        // Any non-String value, including null, comes back as null.
        return value instanceof String string ? string : null;
    }

    /**
     * 读取命名参数字段值。
     *
     * @param field  字段
     * @param target 目标对象
     * @return 命名参数
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> getArgMapValue(Field field, Object target) {
        // A null field means the binding has no argMap configured.
        if (field == null) {
            return Map.of();
        }
        Object value = getFieldValue(field, target);
        // The cast is unchecked; key types are not verified, so the map is handed to the
        // interpolator as is.
        return value instanceof Map<?, ?> map ? (Map<String, Object>) map : Map.of();
    }

    /**
     * 读取字段值。
     *
     * @param field 字段
     * @param target 目标对象
     * @return 字段值
     */
    private Object getFieldValue(Field field, Object target) {
        try {
            // IllegalAccessException is wrapped in an unchecked exception naming the class and
            // field, so a failure aborts the whole bind call.
            return field.get(target);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(
                    "读取字段失败: %s#%s".formatted(target.getClass().getName(), field.getName()), e);
        }
    }

    /**
     * 回写字段值。
     *
     * @param field 字段
     * @param target 目标对象
     * @param value 字段值
     */
    private void setFieldValue(Field field, Object target, Object value) {
        try {
            field.set(target, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(
                    "写入字段失败: %s#%s".formatted(target.getClass().getName(), field.getName()), e);
        }
    }

    /**
     * 判断是否为简单类型，避免对基础值类型继续下钻递归。
     *
     * @param clazz 类型
     * @return true 表示不继续向下递归
     */
    private boolean isSimpleValueType(Class<?> clazz) {
        // Returning true marks a leaf, so neither walk looks inside instances of these types.
        if (clazz.isPrimitive()
                || clazz.isEnum()
                || clazz.isAnnotation()
                || CharSequence.class.isAssignableFrom(clazz)
                || Number.class.isAssignableFrom(clazz)
                || Boolean.class == clazz
                || Character.class == clazz
                || UUID.class == clazz
                || TemporalAccessor.class.isAssignableFrom(clazz)
                || Class.class == clazz
                || JsonNode.class.isAssignableFrom(clazz)
                || File.class.isAssignableFrom(clazz)
                || Path.class.isAssignableFrom(clazz)
                || InputStream.class.isAssignableFrom(clazz)
                || OutputStream.class.isAssignableFrom(clazz)
                || Reader.class.isAssignableFrom(clazz)
                || Writer.class.isAssignableFrom(clazz)) {
            return true;
        }
        Package currentPackage = clazz.getPackage();
        // A class with no package is treated as a bean and descended into.
        if (currentPackage == null) {
            return false;
        }
        String packageName = currentPackage.getName();
        // Any class under these prefixes is a leaf; for example java.util.Optional is never
        // opened, so a bean wrapped in an Optional is not translated.
        return packageName.startsWith("java.")
                || packageName.startsWith("javax.")
                || packageName.startsWith("jakarta.")
                || packageName.startsWith("sun.")
                || packageName.startsWith("com.fasterxml.jackson.");
    }

    /**
     * 多语言绑定字段缓存项。
     */
    private record BindingField(Field targetField, Field langIdField, Field argMapField) {
    }
}
