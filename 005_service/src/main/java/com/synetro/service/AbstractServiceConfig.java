package com.synetro.service;

import lombok.Data;

/**
 * 服务平台配置
 */
@Data
public abstract class AbstractServiceConfig {

    /**
     * 服务地址，接口路径拼接在其后
     */
    protected String host;

    /**
     * 访问令牌
     */
    protected String token;
}
