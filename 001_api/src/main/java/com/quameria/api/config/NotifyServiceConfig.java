/*
 * Binds two ServiceConfig beans from the service.self and service.notify properties and passes
 * both to the SmsNotifyService bean.
 */
package com.quameria.api.config;

import com.synetro.ms.notify.SmsNotifyService;
import com.synetro.service.AbstractServiceConfig;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 通知服务平台：from 为本服务，to 为通知服务（host、token 见配置 service.*）
 */
@Configuration
public class NotifyServiceConfig {

    @Bean
    @ConfigurationProperties(prefix = "service.self")
    public ServiceConfig selfService() {
        return new ServiceConfig();
    }

    @Bean
    @ConfigurationProperties(prefix = "service.notify")
    public ServiceConfig notifyService() {
        return new ServiceConfig();
    }

    @Bean
    public SmsNotifyService smsNotifyService(ServiceConfig selfService, ServiceConfig notifyService) {
        return new SmsNotifyService(selfService, notifyService);
    }

    public static class ServiceConfig extends AbstractServiceConfig {
    }
}
