/*
 * Supplies connection settings, a default pool and a cache key generator to AbstractRedisConfig,
 * then declares one Redis client bean per use. Each bean gets its handle from getRedis with the
 * same database index and its own key and value serializers, so the value types differ while the
 * database index is the same for all of them.
 */
package com.quameria.api.config;

import com.quameria.api.modules.common.entity.Multilingual;
import com.quameria.api.modules.gao.bean.GaoUserInviteCache;
import com.quameria.spring.bean.RedisConfigParams;
import com.quameria.spring.config.AbstractRedisConfig;
import com.quameria.spring.util.Redis;
import com.quameria.spring.util.RedisSerializers;

import io.lettuce.core.api.StatefulConnection;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cache.interceptor.KeyGenerator;
import org.springframework.cache.interceptor.SimpleKeyGenerator;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Redis 配置，每个 Redis 组件一个 Bean，Bean 名即注入处的参数名
 */
@Configuration
public class RedisConfig extends AbstractRedisConfig {

    @Value("${spring.redis.host}")
    private String host;

    @Value("${spring.redis.port}")
    private int port;

    /**
     * The trailing colon supplies a default, so this property may be absent without failing
     * startup; timeout and database likewise fall back to 3000 and 0.
     */
    @Value("${spring.redis.password:}")
    private String password;

    @Value("${spring.redis.timeout:3000}")
    private long timeout;

    @Value("${spring.redis.database:0}")
    private int database;

    @Override
    protected RedisConfigParams configParams() {
        return new RedisConfigParams(host, port, password, timeout);
    }

    /**
     * A fresh GenericObjectPoolConfig carries commons-pool2's defaults, which allow up to eight
     * pooled connections.
     */
    @Override
    public GenericObjectPoolConfig<StatefulConnection<?, ?>> getPoolConfig() {
        return new GenericObjectPoolConfig<>();
    }

    /**
     * SimpleKeyGenerator builds cache keys from method arguments alone: a single argument is the
     * key itself, and several are combined into a SimpleKey.
     */
    @Override
    public KeyGenerator keyGenerator() {
        return new SimpleKeyGenerator();
    }

    @Bean
    public Redis<String, String> redisUserToken() {
        return getRedis(database, RedisSerializers.STRING, RedisSerializers.STRING);
    }

    @Bean
    public Redis<String, String> redisUserPhoneVerify() {
        return getRedis(database, RedisSerializers.STRING, RedisSerializers.STRING);
    }

    @Bean
    public Redis<String, String> redisCaptcha() {
        return getRedis(database, RedisSerializers.STRING, RedisSerializers.STRING);
    }

    @Bean
    public Redis<String, Integer> redisRateLimit() {
        return getRedis(database, RedisSerializers.STRING, RedisSerializers.INTEGER);
    }

    @Bean
    public Redis<String, Integer> redisLocker() {
        return getRedis(database, RedisSerializers.STRING, RedisSerializers.INTEGER);
    }

    /** Multilingual 为 Serializable，值用模板默认的 JDK 序列化 */
    @Bean
    public Redis<String, Multilingual> redisLanguage() {
        return getRedis(database, RedisSerializers.STRING);
    }

    @Bean
    public Redis<String, String> redisClipboard() {
        return getRedis(database, RedisSerializers.STRING, RedisSerializers.STRING);
    }

    /**
     * Jackson serialization needs the target class here so the stored JSON can be read back as
     * GaoUserInviteCache.
     */
    @Bean
    public Redis<String, GaoUserInviteCache> redisGaoUserInvite() {
        return getRedis(database, RedisSerializers.STRING, RedisSerializers.jacksonSerializer(GaoUserInviteCache.class));
    }
}
