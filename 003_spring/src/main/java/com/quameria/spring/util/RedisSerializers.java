/*
 * Supplies shared Redis serializers: the string one, fixed-width big-endian codecs that store an
 * Integer in 4 bytes and a Long in 8, and factories that turn a Jackson ObjectMapper and a target
 * class into a UTF-8 JSON codec. The integer, long and Jackson deserializers return null for null
 * bytes, and the integer and long serializers return null for a null value.
 */
package com.quameria.spring.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.data.redis.serializer.SerializationException;
import org.springframework.data.redis.serializer.StringRedisSerializer;

/**
 * Redis 序列化器
 *
 */
public class RedisSerializers {

    private RedisSerializers() {
        // 工具类禁止实例化
    }

    /**
     * 默认字符串序列化器
     */
    public static final StringRedisSerializer STRING = new StringRedisSerializer();

    /**
     * 32 位整数序列化器
     *
     * <p>大端字节序：高字节在前，低字节在后</p>
     */
    public static final RedisSerializer<Integer> INTEGER = new RedisSerializer<>() {
        @Override
        public byte[] serialize(Integer value) throws SerializationException {
            if (value == null) {
                return null;
            }

            byte[] result = new byte[4];
            // Fills the array from the last index back, taking the low byte and then shifting
            // right each time; for example 258 (0x102) gives [0, 0, 1, 2], and -1 gives four 0xFF
            // bytes.
            for (int i = 3; 0 <= i; i--) {
                result[i] = (byte) (value & 0xFF);
                value >>= 8;
            }
            return result;
        }

        @Override
        public Integer deserialize(byte[] bytes) throws SerializationException {
            if (bytes == null) {
                return null;
            }

            // Reads exactly the first four bytes: extra bytes are ignored, and a shorter array
            // throws ArrayIndexOutOfBoundsException.
            int result = 0;
            for (int i = 0; i < 4; i++) {
                result <<= 8;
                // Masking with 0xFF stops sign extension, so a byte of 0xFF adds 255 rather than
                // setting every bit.
                result |= bytes[i] & 0xFF;
            }
            return result;
        }
    };

    /**
     * 64 位长整数序列化器
     *
     * <p>大端字节序：高字节在前，低字节在后</p>
     */
    public static final RedisSerializer<Long> LONG = new RedisSerializer<>() {
        @Override
        public byte[] serialize(Long value) throws SerializationException {
            if (value == null) {
                return null;
            }

            byte[] result = new byte[8];
            for (int i = 7; 0 <= i; i--) {
                result[i] = (byte) (value & 0xFF);
                value >>= 8;
            }
            return result;
        }

        @Override
        public Long deserialize(byte[] bytes) throws SerializationException {
            if (bytes == null) {
                return null;
            }

            long result = 0L;
            for (int i = 0; i < 8; i++) {
                result <<= 8;
                // Does the same big-endian rebuild over eight bytes; the long mask 0xFFL keeps
                // negative bytes from filling the upper bits.
                result |= bytes[i] & 0xFFL;
            }
            return result;
        }
    };

    /**
     * 构建 Jackson 序列化器
     *
     * @param clazz 类
     * @param <T>   类型
     * @return 序列化器
     */
    public static <T> RedisSerializer<T> jacksonSerializer(Class<T> clazz) {
        // Each call builds a new default ObjectMapper for the returned serializer.
        return jacksonSerializer(new ObjectMapper(), clazz);
    }

    /**
     * 构建 Jackson 序列化器
     *
     * @param mapper 自定义 ObjectMapper
     * @param clazz  类
     * @param <T>    类型
     * @return 序列化器
     */
    public static <T> RedisSerializer<T> jacksonSerializer(ObjectMapper mapper, Class<T> clazz) {
        return new RedisSerializer<>() {

            @Override
            public byte[] serialize(T object) throws SerializationException {
                try {
                    return mapper.writeValueAsString(object).getBytes(StandardCharsets.UTF_8);
                } catch (JsonProcessingException e) {
                    // Jackson's checked exception is rethrown wrapped in an unchecked
                    // RuntimeException.
                    throw new RuntimeException(e);
                }
            }

            @Override
            public T deserialize(byte[] bytes) throws SerializationException {
                if (bytes == null) {
                    return null;
                }

                try {
                    // The bytes are decoded as UTF-8 text before Jackson maps them onto clazz.
                    return mapper.readValue(new String(bytes, StandardCharsets.UTF_8), clazz);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        };
    }
}
