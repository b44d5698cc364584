/*
 * Builds pooled Lettuce Redis clients for Spring. Subclasses supply the connection parameters, the
 * pool settings and the cache key generator. Each getRedis call creates its own connection factory
 * and RedisTemplate for one database index. It returns them wrapped in a Redis object with the key
 * serializer.
 */
package com.quameria.spring.config;

import com.quameria.spring.bean.RedisConfigParams;
import com.quameria.spring.util.Redis;

import io.lettuce.core.api.StatefulConnection;

import java.time.Duration;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.springframework.cache.annotation.CachingConfigurer;
import org.springframework.cache.interceptor.KeyGenerator;
import org.springframework.data.redis.connection.RedisPassword;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.connection.lettuce.LettucePoolingClientConfiguration;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.RedisSerializer;

/**
 * Spring Redis 配置抽象类
 */
@SuppressWarnings("unused")
public abstract class AbstractRedisConfig implements CachingConfigurer {

    protected AbstractRedisConfig() {}

    protected abstract RedisConfigParams configParams();

    public abstract GenericObjectPoolConfig<StatefulConnection<?, ?>> getPoolConfig();

    public abstract KeyGenerator keyGenerator();

    /**
     * Passes a null value serializer, so the template's default value serializer stays in use.
     */
    public <K, V> Redis<K, V> getRedis(int database, RedisSerializer<K> keySerializer) {
        return getRedis(database, keySerializer, null);
    }

    public <K, V> Redis<K, V> getRedis(int database, RedisSerializer<K> keySerializer, RedisSerializer<V> valueSerializer) {
        // The parameters are read again on each call, so every new client sees their current
        // values.
        RedisConfigParams configParams = configParams();

        // 配置
        RedisStandaloneConfiguration config = new RedisStandaloneConfiguration();
        config.setHostName(configParams.getHost());
        config.setPort(configParams.getPort());
        config.setPassword(RedisPassword.of(configParams.getPassword()));
        // The database index comes from the caller, so clients for different indexes can be built
        // from the same parameters.
        config.setDatabase(database);

        // The timeout is taken in milliseconds; for example 2000 gives each command two seconds.
        // The subclass pool config is fetched anew for each factory.
        LettucePoolingClientConfiguration clientConfig = LettucePoolingClientConfiguration.builder()
                .commandTimeout(Duration.ofMillis(configParams.getTimeout()))
                .poolConfig(getPoolConfig())
                .build();

        // 连接工厂
        LettuceConnectionFactory factory = new LettuceConnectionFactory(config, clientConfig);
        // The factory is built by hand rather than managed as a Spring bean, so it must be
        // initialised here before the template uses it.
        factory.afterPropertiesSet(); // 触发

        // redis 模版
        RedisTemplate<K, V> rt = new RedisTemplate<>();
        rt.setConnectionFactory(factory);
        // One serializer covers both plain keys and hash keys.
        rt.setKeySerializer(keySerializer);
        rt.setHashKeySerializer(keySerializer);
        if (valueSerializer != null) {
            rt.setValueSerializer(valueSerializer);
            rt.setHashValueSerializer(valueSerializer);
        }
        rt.setConnectionFactory(factory);
        // Applies the template's defaults to any serializer left unset and checks that the
        // connection factory is set.
        rt.afterPropertiesSet();

        return new Redis<>(rt, keySerializer);
    }
}
