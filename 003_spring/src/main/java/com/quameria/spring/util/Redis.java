package com.quameria.spring.util;

import com.quameria.java.TimiJava;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import lombok.AllArgsConstructor;

import org.springframework.data.redis.connection.DataType;
import org.springframework.data.redis.core.Cursor;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ScanOptions;
import org.springframework.data.redis.core.script.RedisScript;
import org.springframework.data.redis.serializer.RedisSerializer;

/**
 * Redis
 *
 */
@AllArgsConstructor
public class Redis<K, V> {

    /** 仅当锁仍为该标识值时删除 */
    private static final RedisScript<Long> RELEASE_LOCK = RedisScript.of(
            "if redis.call('get', KEYS[1]) == ARGV[1] then return redis.call('del', KEYS[1]) end return 0", Long.class);

    private RedisTemplate<K, V> redis;
    private RedisSerializer<K> serializer;

    /**
     * 尝试加分布式锁
     *
     * @param key       加锁 key
     * @param value     标识值
     * @param timeoutMS 过期毫秒
     */
    public boolean lock(K key, V value, long timeoutMS) {
        // Acquiring and setting the expiry happen in one SET NX command, so a holder that stops
        // still loses the lock. A null reply counts as not acquired.
        Boolean lock = redis.opsForValue().setIfAbsent(key, value, timeoutMS, TimeUnit.MILLISECONDS);
        return lock != null && lock;
    }

    /**
     * 释放分布式锁，锁已过期并被其他持有者获得时不删除
     *
     * @param key   锁 key
     * @param value 加锁时的标识值
     */
    public void releaseLock(K key, V value) {
        redis.execute(RELEASE_LOCK, List.of(key), value);
    }

    /**
     * 设置过期时间
     *
     * @param key 键
     * @param ms  过期毫秒
     */
    public void setExpire(K key, long ms) {
        redis.expire(key, Duration.ofMillis(ms));
    }

    /**
     * 获取过期时间
     *
     * @param key 键
     * @return 剩余毫秒
     */
    public long getExpire(K key) {
        // A null reply from the template is reported as -1.
        return Objects.requireNonNullElse(redis.getExpire(key, TimeUnit.MILLISECONDS), -1L);
    }

    /**
     * 覆盖值
     *
     * @param key   键
     * @param value 值
     */
    public void setAndKeepTTL(K key, V value) {
        long expire = redis.getExpire(key, TimeUnit.MILLISECONDS);
        // A key with no expiry is rewritten without one. A missing key, or one at zero, is deleted
        // instead of written. For example, 1500 ms remaining rewrites the value with a 1500 ms TTL.
        if (expire == -1) {
            redis.opsForValue().set(key, value);
        } else if (expire <= 0) {
            destroy(key);
        } else {
            redis.opsForValue().set(key, value, Duration.ofMillis(expire));
        }
    }

    /**
     * 设置 Redis 以及持久时间
     *
     * @param key   键
     * @param value 值
     * @param ms    持久毫秒
     */
    public void set(K key, V value, long ms) {
        redis.opsForValue().set(key, value, Duration.ofMillis(ms));
    }

    /**
     * 获取
     *
     * @param key 键
     * @return 值
     */
    public V get(K key) {
        return redis.opsForValue().get(key);
    }

    /**
     * 获取字符串
     *
     * @param key 键
     * @return 值
     */
    public String getString(K key) {
        V v = get(key);
        return v == null ? null : v.toString();
    }

    /**
     * 获取是否
     *
     * @param key 键
     * @return 是否
     */
    public Boolean is(K key) {
        // Only the text "true", ignoring case, yields true.
        return Boolean.parseBoolean(getString(key));
    }

    /**
     * 获取是否（非）
     *
     * @param key 键
     * @return 是否（非）
     */
    public Boolean not(K key) {
        return !is(key);
    }

    /**
     * 是否存在 KEY
     *
     * @param key 键
     * @return 是否存在
     */
    public boolean has(K key) {
        return get(key) != null;
    }

    /**
     * 新增
     *
     * @param key   键
     * @param value 添加值
     */
    public void add(K key, V value) {
        // Left push prepends, so getList returns the newest value first.
        redis.opsForList().leftPush(key, value);
    }

    /**
     * 添加多个值
     *
     * @param key    键
     * @param values 添加值
     */
    @SafeVarargs
    public final void addAll(K key, V... values) {
        // Values are pushed left one by one. addAll(k, a, b, c) yields the list [c, b, a].
        redis.opsForList().leftPushAll(key, values);
    }

    /**
     * 获取列表
     *
     * @param key 键
     * @return 列表
     */
    public List<V> getList(K key) {
        // The range 0 to -1 covers the whole list.
        return redis.opsForList().range(key, 0L, -1L);
    }

    public Map<K, List<V>> getAllList() {
        Map<K, List<V>> r = new HashMap<>();
        // The pattern "*" scans every key in the selected database.
        List<K> ks = keys("*");
        for (K k : ks) {
            if (redis.type(k) == DataType.LIST) {
                r.put(k, getList(k));
            }
        }
        return r;
    }

    /**
     * 是否包含指定值
     *
     * @param key   键
     * @param value 值
     * @return 是否包含
     */
    public boolean contains(K key, V value) {
        return getList(key).contains(value);
    }

    /**
     * 获取全部值
     *
     * @return 列表
     */
    public List<V> values() {
        List<V> r = new ArrayList<>();
        List<K> ks = keys("*");
        for (K k : ks) {
            r.add(get(k));
        }
        return r;
    }

    /**
     * 获取全部映射表
     *
     * @return 映射表
     */
    public Map<K, V> map() {
        Map<K, V> r = new HashMap<>();
        List<K> ks = keys("*");
        for (K k : ks) {
            r.put(k, get(k));
        }
        return r;
    }

    /**
     * 获取全部 KEY
     *
     * @param pattern 表达式
     * @return 列表
     */
    public List<K> keys(String pattern) {
        List<K> keys = new ArrayList<>();
        scan(pattern, item -> {
            if (item != null) {
                // Raw keys are decoded with the serializer passed at construction, which must
                // match the one used when the keys were written.
                keys.add(serializer.deserialize(item));
            }
        });
        return keys;
    }

    /**
     * 删除
     *
     * @param key 键
     * @return 是否删除
     */
    public boolean destroy(K key) {
        // An empty or absent key returns false without issuing a DELETE.
        if (TimiJava.isNotEmpty(key) && Boolean.TRUE.equals(redis.hasKey(key))) {
            return redis.delete(key);
        }
        return false;
    }

    /**
     * 清空 Redis 服务所有数据（FLUSHALL）
     */
    public void flushAll() {
        // FLUSHALL clears every database on the server, not just the keys this template wrote.
        redis.execute((RedisCallback<Void>) connection -> {
            connection.serverCommands().flushAll();
            return null;
        });
    }

    private void scan(String pattern, Consumer<byte[]> consumer) {
        redis.execute((RedisCallback<Void>) connection -> {
            // SCAN may return a key more than once, so the collected list can hold duplicates. The
            // cursor is closed after the last batch.
            try (Cursor<byte[]> cursor = connection.keyCommands().scan(ScanOptions.scanOptions()
                .count(Long.MAX_VALUE)
                .match(pattern)
                .build())) {
                cursor.forEachRemaining(consumer);
            }
            return null;
        });
    }
}
