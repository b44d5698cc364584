/*
 * Mutable Redis connection settings (host, port, password, command timeout) that can be built
 * empty or with all four values.
 */
package com.quameria.spring.bean;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Redis 连接参数
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class RedisConfigParams {

    private String host;

    private int port;

    private String password;

    /**
     * 命令超时（毫秒）
     */
    private long timeout;
}
