package com.quameria.api.modules.system.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.quameria.api.modules.common.service.SettingService;

import jakarta.annotation.PostConstruct;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;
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
    }

    @Override
    public boolean preHandle(@NonNull HttpServletRequest req, @NonNull HttpServletResponse resp, @NonNull Object handler) {
        // 授权校验暂未启用，全部放行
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
