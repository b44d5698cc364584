/*
 * Before a handler runs, reads the method's EnableSetting annotation and asks SettingService
 * whether each listed setting is enabled. It combines the results with AND or OR and returns false
 * to stop the request. Attributes are found by reflection on their enum-array return type, so a
 * module attribute added to EnableSetting is checked with no change here.
 */
package com.quameria.api.annotation;

import com.quameria.api.modules.common.service.SettingService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Lazy;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * 设置启用拦截器
 *
 * @see EnableSetting
 */
@Component
@RequiredArgsConstructor(onConstructor = @__(@Lazy))
public class EnableSettingInterceptor implements HandlerInterceptor {

    private final SettingService service;

    @Override
    public boolean preHandle(@NonNull HttpServletRequest req, @NonNull HttpServletResponse resp, @NonNull Object handler) throws InvocationTargetException, IllegalAccessException {
        if (handler instanceof HandlerMethod handlerMethod) {
            // 判断方法是否有 EnableSetting 注解
            EnableSetting annotation = handlerMethod.getMethodAnnotation(EnableSetting.class);
            if (annotation == null) {
                return true;
            }
            EnableSetting.Logic logic = annotation.logic();
            List<Boolean> valueList = new ArrayList<>();
            // getDeclaredMethods has no fixed order, which is harmless because the results are
            // only combined with all or any.
            for (Method method : annotation.annotationType().getDeclaredMethods()) {
                // 跳过 message 属性
                if (method.getName().equals("message") || !Enum[].class.isAssignableFrom(method.getReturnType())) {
                    // logic returns a single enum rather than an array, so the array check skips
                    // it along with message.
                    continue;
                }
                // 读取属性中的设置项并判断是否启用
                for (Enum<?> anEnum : (Enum<?>[]) method.invoke(annotation)) {
                    // Every listed setting is looked up, even after an AND check has already
                    // failed, because the whole list is built before it is combined.
                    valueList.add(service.getSystem(anEnum).isTrue());
                }
            }
            if (logic == EnableSetting.Logic.AND) {
                return valueList.stream().allMatch(v -> v);
            } else {
                return valueList.stream().anyMatch(v -> v);
            }
        }
        // Handlers that are not controller methods, such as static resources, pass unchecked.
        return true;
    }
}
