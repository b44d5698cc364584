/*
 * Plugs WeChat notifications into the shared queue service. It supplies the WeChat section of the
 * notify queue config, the WeChat queue mapper, a non-null recipient check, and the creation of
 * queue rows from a notification detail. doSend always throws a TimiException with
 * ERROR_NOT_SUPPORT, so any send that reaches it fails.
 */
package com.quameria.api.modules.common.service.implement;

import com.quameria.api.modules.common.config.NotifyQueueConfig;
import com.quameria.api.modules.common.entity.NotifyDetail;
import com.quameria.api.modules.common.entity.WechatQueue;
import com.quameria.api.modules.common.mapper.BaseQueueMapper;
import com.quameria.api.modules.common.mapper.WechatQueueMapper;
import com.quameria.api.modules.common.service.WechatQueueService;
import com.quameria.java.bean.timi.TimiCode;
import com.quameria.java.bean.timi.TimiException;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class WechatQueueServiceImplement extends AbstractQueueService<WechatQueue, NotifyQueueConfig.Wechat> implements WechatQueueService {

    private final NotifyQueueConfig config;
    private final WechatQueueMapper mapper;

    @Override
    protected NotifyQueueConfig.Wechat config() {
        // Returns the WeChat sub-section of the shared notify queue config bean.
        return config.getWechat();
    }

    @Override
    protected BaseQueueMapper<WechatQueue> mapper() {
        return mapper;
    }

    @Override
    protected void validateSendTo(String sendTo) {
        // Only a null target is checked here. The target's format is not checked.
        TimiException.required(sendTo, "发送目标不能为空");
    }

    @Override
    public void createQueue(NotifyDetail detail) {
        // Inserts straight through the mapper, building the row from the detail in the WechatQueue
        // constructor.
        mapper.insert(new WechatQueue(detail));
    }

    @Override
    protected void doSend(WechatQueue queue) {
        // Throws on every call, whatever the queue row holds.
        throw new TimiException(TimiCode.ERROR_NOT_SUPPORT, "微信推送暂未实现");
    }
}
