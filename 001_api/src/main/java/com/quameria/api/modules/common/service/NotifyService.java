package com.quameria.api.modules.common.service;

import com.quameria.api.modules.common.entity.Notify;
import com.quameria.spring.service.BaseService;

/**
 * 异步通知表服务类
 */
public interface NotifyService extends BaseService<Notify, String> {

    /**
     * 取消通知
     */
    void cancel(String notifyId);
}
