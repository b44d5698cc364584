/*
 * Stores HTTP notifications in the queue table through the shared AbstractQueueService. It
 * supplies the HTTP section of NotifyQueueConfig, its mapper, and the check for destination URIs.
 */
package com.quameria.api.modules.common.service.implement;

import com.quameria.api.modules.common.config.NotifyQueueConfig;
import com.quameria.api.modules.common.entity.HTTPQueue;
import com.quameria.api.modules.common.entity.NotifyDetail;
import com.quameria.api.modules.common.mapper.BaseQueueMapper;
import com.quameria.api.modules.common.mapper.HTTPQueueMapper;
import com.quameria.api.modules.common.service.HTTPQueueService;
import com.quameria.java.bean.timi.TimiCode;
import com.quameria.java.bean.timi.TimiException;

import java.net.URI;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * {@link HTTPQueueService}
 *
 * @see com.quameria.api
 */
@Slf4j
@Service
@AllArgsConstructor
public class HTTPQueueServiceImplement extends AbstractQueueService<com.quameria.api.modules.common.entity.HTTPQueue, NotifyQueueConfig.HTTP> implements HTTPQueueService {

    private final NotifyQueueConfig config;
    private final HTTPQueueMapper mapper;

    @Override
    protected NotifyQueueConfig.HTTP config() {
        // Returns only the HTTP section of the shared notification configuration.
        return config.getHttp();
    }

    @Override
    protected BaseQueueMapper<com.quameria.api.modules.common.entity.HTTPQueue> mapper() {
        return mapper;
    }

    @Override
    protected void validateSendTo(String sendTo) {
        try {
            // URI.create throws IllegalArgumentException for malformed text, which is caught
            // below.
            URI uri = URI.create(sendTo);
            TimiException.requiredTrue(uri.isAbsolute(), "发送目标不是有效 URI");
        } catch (IllegalArgumentException e) {
            // Malformed input is reported with the same message as a relative URI, but with code
            // ARG_BAD and the parse error attached.
            throw new TimiException(TimiCode.ARG_BAD, "发送目标不是有效 URI", e);
        }
    }

    @Override
    public void createQueue(NotifyDetail detail) {
        // The row is inserted as built from the detail, with no defaults filled in, unlike the
        // mail queue.
        mapper.insert(new com.quameria.api.modules.common.entity.HTTPQueue(detail));
    }

    @Override
    protected void doSend(com.quameria.api.modules.common.entity.HTTPQueue queue) {
        throw new TimiException(TimiCode.ERROR_NOT_SUPPORT, "HTTP 推送暂未实现");
    }
}
