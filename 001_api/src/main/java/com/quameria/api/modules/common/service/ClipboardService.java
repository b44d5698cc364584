/*
 * Reads, writes and subscribes to clipboard content by clipboard id, with changes pushed to
 * clients through a Spring SseEmitter.
 */
package com.quameria.api.modules.common.service;

import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

public interface ClipboardService {

    /**
     * 获取剪贴板内容
     */
    String getContent(String clipboardId);

    /**
     * 更新剪贴板内容
     */
    void setContent(String clipboardId, String content);

    /**
     * 订阅剪贴板改动
     */
    SseEmitter subscribe(String clipboardId);
}
