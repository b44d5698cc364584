/*
 * Binds properties under notify.queue into one settings object for each notification channel:
 * mail, SMS, WeChat and HTTP. Each channel inherits an enable flag and a cron schedule from the
 * shared Queue base, and the SMS channel adds credentials and endpoint parts.
 */
package com.quameria.api.modules.common.config;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * 通知队列配置
 *
 */
@Data
@Configuration
@ConfigurationProperties(prefix = "notify.queue")
public class NotifyQueueConfig {

    /**
     * Each channel is created eagerly, so it is non-null even when no properties are set.
     */
    private Mail mail = new Mail();
    private Sms sms = new Sms();
    private Wechat wechat = new Wechat();
    private HTTP http = new HTTP();

    @Data
    @EqualsAndHashCode(callSuper = true)
    public static class Mail extends Queue {

        /**
         * 默认发送方
         */
        private String defaultFrom;

    }

    @Data
    @EqualsAndHashCode(callSuper = true)
    public static class Sms extends Queue {

        private String appId;
        private String sign;

        // SDK
        private String secretId;
        private String secretKey;

        /**
         * 接口地址
         */
        private String protocol = "https://";
        private String endpoint = "sms.tencentcloudapi.com";
    }

    @Data
    @EqualsAndHashCode(callSuper = true)
    public static class Wechat extends Queue {

    }

    @Data
    @EqualsAndHashCode(callSuper = true)
    public static class HTTP extends Queue {

    }

    /**
     * The enable flag defaults to false, so a channel stays off unless it is configured.
     */
    @Data
    public static class Queue {

        /**
         * 是否启用当前队列
         */
        private boolean enable;

        /**
         * 执行表达式（默认 0/30 * * * * ?，即每 30 秒执行一次）
         */
        private String cron = "0/30 * * * * ?";
    }
}
