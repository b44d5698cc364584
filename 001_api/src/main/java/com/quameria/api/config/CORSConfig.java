/*
 * Configures Spring MVC for the whole API: CORS rules for every path, a chain of interceptors and
 * two extra argument resolvers. The interceptors and resolvers arrive as constructor-injected
 * beans, while the allowed origins are read from the cors.allow-origin property. Spring calls the
 * three overrides during MVC setup; none of them is called from this code.
 */
package com.quameria.api.config;

import com.quameria.api.annotation.EnableSettingInterceptor;
import com.quameria.api.annotation.RequestRateLimitInterceptor;
import com.quameria.api.annotation.RequireCorePermissionInterceptor;
import com.quameria.api.annotation.RequiredTokenInterceptor;
import com.quameria.api.modules.gao.annotation.RequireGaoPermissionInterceptor;
import com.quameria.api.modules.journal.util.JournalAPIInterceptor;
import com.quameria.api.modules.system.util.SystemAPIInterceptor;
import com.quameria.spring.annotation.RequestBodyValueArgumentResolver;
import com.quameria.spring.annotation.RequestSingleParamResolver;

import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.lang.NonNull;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.servlet.config.annotation.CorsRegistry;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * 跨域、拦截器与参数解析器注册
 */
@Configuration
@RequiredArgsConstructor
public class CORSConfig implements WebMvcConfigurer {

    /** 允许跨域的来源 */
    @Getter
    @Value("${cors.allow-origin}")
    private String[] allowOrigin;

    private final RequiredTokenInterceptor requiredTokenInterceptor;
    private final RequestRateLimitInterceptor requestRateLimitInterceptor;
    private final RequireCorePermissionInterceptor requireCorePermissionInterceptor;
    private final RequireGaoPermissionInterceptor requireGaoPermissionInterceptor;
    private final EnableSettingInterceptor enableSettingInterceptor;
    private final JournalAPIInterceptor journalAPIInterceptor;
    private final SystemAPIInterceptor systemAPIInterceptor;
    private final RequestBodyValueArgumentResolver requestBodyValueArgumentResolver;
    private final RequestSingleParamResolver requestSingleParamResolver;

    @Override
    public void addCorsMappings(@NonNull CorsRegistry registry) {
        // Origin patterns are used instead of plain origins because Spring rejects a literal "*"
        // origin when credentials are allowed, while patterns accept it. Exposing X-Captcha-ID
        // lets browser scripts read that response header.
        registry.addMapping("/**")
                .allowedOriginPatterns(allowOrigin)
                .allowedMethods("*")
                .allowedHeaders("*")
                .exposedHeaders("X-Captcha-ID")
                .allowCredentials(true);
    }

    /**
     * Interceptors run in registration order on the way in, so the token check comes before rate
     * limiting, the permission checks and the setting check. The first five have no path pattern
     * and apply to every request; the journal and system interceptors only see their own PATH.
     */
    @Override
    public void addInterceptors(@NonNull InterceptorRegistry registry) {
        registry.addInterceptor(requiredTokenInterceptor);
        registry.addInterceptor(requestRateLimitInterceptor);
        registry.addInterceptor(requireCorePermissionInterceptor);
        registry.addInterceptor(requireGaoPermissionInterceptor);
        registry.addInterceptor(enableSettingInterceptor);
        registry.addInterceptor(journalAPIInterceptor).addPathPatterns(JournalAPIInterceptor.PATH);
        registry.addInterceptor(systemAPIInterceptor).addPathPatterns(SystemAPIInterceptor.PATH);
    }

    /**
     * Resolvers added here are consulted after Spring's built-in ones, so they only handle
     * parameters the defaults do not claim.
     */
    @Override
    public void addArgumentResolvers(@NonNull List<HandlerMethodArgumentResolver> resolvers) {
        resolvers.add(requestBodyValueArgumentResolver);
        resolvers.add(requestSingleParamResolver);
    }
}
