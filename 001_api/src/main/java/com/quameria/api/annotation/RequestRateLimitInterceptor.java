package com.quameria.api.annotation;

import com.quameria.java.bean.timi.TimiCode;
import com.quameria.java.bean.timi.TimiException;
import com.quameria.spring.TimiSpring;
import com.quameria.spring.annotation.RequestRateLimitAbstractInterceptor;
import com.quameria.spring.util.Redis;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class RequestRateLimitInterceptor extends RequestRateLimitAbstractInterceptor {

    private static final String KEY_PREFIX = "REQUEST:RATE_LIMIT:";

    @Autowired
    @Qualifier("redisRateLimit")
    private Redis<String, Integer> redis;

    @Override
    public boolean beforeRun(HttpServletRequest req, HttpServletResponse resp, String id, int cycle, int limit) {
        String key = getKey(id);
        // Fixed window per client IP and id: the first request creates the key with count 1 and a
        // TTL of cycle seconds, and later requests only raise the count while keeping that TTL.
        if (redis.has(key)) {
            Integer count = redis.get(key);
            if (count != null) {
                // The count is the number of requests passed in this window. With limit 3, the
                // first request sets 1 and the next two see 1 and 2, so three pass and the fourth,
                // seeing 3, is rejected.
                if (count >= limit) {
                    log.warn("请求频率过高：[" + key + "].C" + count + "L" + limit);
                    throw new TimiException(TimiCode.REQUEST_BAD, "request_rate_limit");
                } else {
                    redis.setAndKeepTTL(key, count + 1);
                }
            }
            // A null count, such as when the key expires between has and get, lets the request
            // through without counting it.
            return true;
        } else {
            redis.set(key, 1, 1000L * cycle);
            return true;
        }
    }

    private String getKey(String id) {
        return "%sTIMISERVERAPI:%s:%s".formatted(KEY_PREFIX, TimiSpring.getRequestIP(), id);
    }
}
