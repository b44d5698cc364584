/*
 * Guards journal requests with access keys that a system setting lists as comma-separated values;
 * the setting is read once at initialization into an immutable set. preHandle throws a permission
 * exception when the request key is missing or not in the set. For handlers annotated
 * RequiredUploadPermission, it returns false, so the handler is skipped, unless the key also
 * starts with "i". The key comes from the Key header, falling back to the key request parameter.
 */
package com.quameria.api.modules.journal.util;

import com.quameria.api.modules.common.entity.Setting;
import com.quameria.api.modules.common.service.SettingService;
import com.quameria.api.modules.journal.bean.RequiredUploadPermission;
import com.quameria.java.TimiJava;
import com.quameria.java.bean.timi.TimiCode;
import com.quameria.java.bean.timi.TimiException;
import com.quameria.spring.TimiSpring;

import jakarta.annotation.PostConstruct;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.sql.init.dependency.DependsOnDatabaseInitialization;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;

@Slf4j
@Component
@RequiredArgsConstructor
@DependsOnDatabaseInitialization
public class JournalAPIInterceptor implements HandlerInterceptor {

    public static final String PATH = "/journal/**";

    private final SettingService settingService;
    private Set<String> keys;

    @PostConstruct
    private void postConstruct() {
        // A setting of "k1,ik2" gives the set {k1, ik2}, where k1 may only read and ik2 may also
        // write. Entries are not trimmed.
        keys = Set.copyOf(List.of(settingService.getSystem(Setting.Module.Journal.KEYS).asString().split(",")));
    }

    @Override
    public boolean preHandle(@NonNull HttpServletRequest req, @NonNull HttpServletResponse resp, @NonNull Object handler) {
        boolean requiredUploadPermission = false;
        // Handlers that are not controller methods still need a valid key, but they never need the
        // upload prefix.
        if (handler instanceof HandlerMethod handlerMethod) {
            requiredUploadPermission = handlerMethod.getMethodAnnotation(RequiredUploadPermission.class) != null;
        }
        if (!canAccess()) {
            throw new TimiException(TimiCode.PERMISSION_MISS, "invalid.key");
        }
        return !requiredUploadPermission || canUploadKey();
    }

    /**
     * 是否合法的 Key
     */
    public boolean canAccess() {
        String reqKey = TimiJava.defaultIfEmpty(TimiSpring.getHeader("Key"), TimiSpring.getRequestArg("key"));
        return TimiJava.isNotEmpty(reqKey) && keys.contains(reqKey);
    }

    /**
     * 是否合法的写权限 Key
     */
    public boolean canUploadKey() {
        String reqKey = TimiJava.defaultIfEmpty(TimiSpring.getHeader("Key"), TimiSpring.getRequestArg("key"));
        return canAccess() && reqKey.startsWith("i");
    }
}
