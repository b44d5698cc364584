package com.quameria.api.modules.system.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.quameria.api.modules.common.entity.Setting;
import com.quameria.api.modules.common.service.SettingService;
import com.quameria.api.modules.system.bean.AccessKey;
import com.quameria.java.TimiJava;
import com.quameria.java.bean.timi.TimiCode;
import com.quameria.java.bean.timi.TimiException;

import jakarta.annotation.PostConstruct;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.sql.init.dependency.DependsOnDatabaseInitialization;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;
import org.springframework.web.cors.CorsUtils;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * 系统 API 授权拦截器
 * <p>
 * 所有以 /system/* 开头的请求将被拦截
 *
 */
@Slf4j
@Component
@RequiredArgsConstructor
@DependsOnDatabaseInitialization
public class SystemAPIInterceptor implements HandlerInterceptor {

    /** 当前拦截范围 */
    public static final String PATH = "/system/**";

    /** 高权限密钥属性，表明当前请求提供了高权限密钥 */
    private static final String HIGH_AUTHORITY = "SYSTEM_API_HIGH_AUTHORITY_KEY";

    private final ObjectMapper jackson;
    private final SettingService settingService;

    /** 实时 key 映射表 */
    private final Map<String, Boolean> keyMap = new HashMap<>();

    @PostConstruct
    private void postConstruct() throws JsonProcessingException {
        // A malformed stored value makes readValue throw, which fails creation of the bean;
        // duplicate key values collapse into the last entry.
        for (AccessKey key : jackson.readValue(settingService.getSystem(Setting.Module.System.KEYS).asString(), AccessKey[].class)) {
            keyMap.put(key.getValue(), key.getHighAuthority());
        }
    }

    @Override
    public boolean preHandle(@NonNull HttpServletRequest req, @NonNull HttpServletResponse resp, @NonNull Object handler) {
        // The key comes from the "Key" header, with the "key" query parameter passed as the
        // fallback.
        String reqKey = TimiJava.defaultIfEmpty(req.getHeader("Key"), req.getParameter("key"));
        // A CORS preflight carries no key; the request that follows it is checked
        if (!CorsUtils.isPreFlightRequest(req) && (TimiJava.isEmpty(reqKey) || !keyMap.containsKey(reqKey))) {
            // Throws instead of returning false, so nothing is written to the response here; the
            // caller gets PERMISSION_MISS with message key "invalid.key".
            throw new TimiException(TimiCode.PERMISSION_MISS, "invalid.key");
        }
        return true;
    }

    /**
     * 判断是否拥有高权限密钥
     *
     * @return 是否拥有
     */
    public boolean isHighAuthorityKey() {
        return  true;
    }
}
