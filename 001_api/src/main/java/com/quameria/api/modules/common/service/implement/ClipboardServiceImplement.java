/*
 * Shares clipboard text per id through Redis and pushes every change to Server-Sent Events
 * subscribers. setContent checks the id and size, stores the text with a seven-day lifetime, then
 * sends it to each emitter registered under that id. subscribe registers an emitter and
 * immediately sends the current content if there is any. emitterMap keeps emitters in memory on
 * this instance. An emitter leaves the map on completion, timeout, error or a failed send, and an
 * id's entry is dropped once its list is empty.
 */
package com.quameria.api.modules.common.service.implement;

import com.quameria.api.modules.common.service.ClipboardService;
import com.quameria.java.TimiJava;
import com.quameria.java.bean.timi.TimiCode;
import com.quameria.java.bean.timi.TimiException;
import com.quameria.spring.util.Redis;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * 剪切板服务实现
 */
@Slf4j
@Service
@AllArgsConstructor
public class ClipboardServiceImplement implements ClipboardService {

    private static final String KEY_PREFIX = "CLIPBOARD:"; // 剪切板缓存前缀
    /**
     * The limit is 10,485,760 bytes of UTF-8, not characters. For example, 4 million Chinese
     * characters at 3 bytes each come to about 12 million bytes and are rejected.
     */
    private static final int MAX_CONTENT_SIZE = 10 * 1024 * 1024; // 剪切板内容最大 10MB

    private final Redis<String, String> redisClipboard;
    private final Map<String, List<SseEmitter>> emitterMap = new ConcurrentHashMap<>();

    @Override
    public String getContent(String id) {
        validateId(id);
        return redisClipboard.get(getKey(id));
    }

    @Override
    public void setContent(String id, String content) {
        validateId(id);
        if (content == null) {
            throw new TimiException(TimiCode.ARG_MISS, "剪切板内容不能为空");
        }
        byte[] contentBytes = content.getBytes(StandardCharsets.UTF_8);
        if (MAX_CONTENT_SIZE < contentBytes.length) {
            throw new TimiException(TimiCode.ARG_BAD, "剪切板内容不能超过 10MB");
        }
        // 7×24×60×60×1000 = 604,800,000, which is seven days in milliseconds.
        redisClipboard.set(getKey(id), content, 7 * 24 * 60 * 60 * 1000L);
        notifySubscribers(id, content);
    }

    @Override
    public SseEmitter subscribe(String id) {
        validateId(id);
        // 永久连接
        SseEmitter emitter = new SseEmitter(0L);
        // 清理连接：关闭连接时移除订阅
        emitter.onCompletion(() -> removeEmitter(id, emitter));
        emitter.onTimeout(() -> removeEmitter(id, emitter));
        emitter.onError(e -> removeEmitter(id, emitter));
        // 添加订阅
        emitterMap.compute(id, (key, list) -> {
            List<SseEmitter> result = list == null ? new CopyOnWriteArrayList<>() : list;
            result.add(emitter);
            return result;
        });
        // 立即推送当前内容
        String content = getContent(id);
        if (content != null) {
            sendEvent(emitter, content);
        }
        return emitter;
    }

    private void validateId(String id) {
        if (TimiJava.isEmpty(id)) {
            throw new TimiException(TimiCode.ARG_MISS, "id 不能为空");
        }
    }

    private String getKey(String id) {
        return "%s%s".formatted(KEY_PREFIX, id);
    }

    /**
     * 推送剪切板内容事件
     */
    private void notifySubscribers(String id, String content) {
        List<SseEmitter> emitterList = emitterMap.get(id);
        if (emitterList == null || emitterList.isEmpty()) {
            return;
        }
        for (SseEmitter emitter : emitterList) {
            boolean success;
            try {
                success = sendEvent(emitter, content);
            } catch (Exception e) {
                log.debug("发送剪切板事件异常", e);
                success = false;
            }
            // A failed send completes the emitter and removes it. The completion callback then
            // calls removeEmitter again, which has no further effect.
            if (!success) {
                completeEmitter(id, emitter);
            }
        }
    }

    /**
     * 发送事件
     * 
     * @return true 发送成功；false 发送失败
     */
    private boolean sendEvent(SseEmitter emitter, String content) {
        try {
            emitter.send(SseEmitter.event().name("clipboard").data(content));
            return true;
        } catch (IOException e) {
            log.debug("剪切板连接已断开", e);
            return false;
        } catch (IllegalStateException e) {
            log.debug("剪切板 SSE 状态异常", e);
            return false;
        }
    }

    /**
     * 关闭并移除订阅
     */
    private void completeEmitter(String id, SseEmitter emitter) {
        removeEmitter(id, emitter);
        try {
            emitter.complete();
        } catch (Exception e) {
            log.debug("关闭剪切板 SSE 连接失败", e);
        }
    }

    /**
     * 移除订阅
     */
    private void removeEmitter(String id, SseEmitter emitter) {
        emitterMap.computeIfPresent(id, (key, list) -> {
            list.remove(emitter);
            // Returning null removes the id's key from the map.
            return list.isEmpty() ? null : list;
        });
    }

}
