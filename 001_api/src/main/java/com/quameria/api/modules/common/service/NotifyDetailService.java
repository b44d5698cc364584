package com.quameria.api.modules.common.service;

import com.quameria.api.modules.common.entity.NotifyDetail;
import com.quameria.spring.bean.Page;
import com.quameria.spring.bean.PageResult;
import com.quameria.spring.service.BaseService;

import java.util.List;

/**
 * 异步通知详情表服务类
 */
public interface NotifyDetailService extends BaseService<NotifyDetail, String> {

    /**
     * 获取全部通知详情
     */
    List<NotifyDetail> listByNotifyId(String notifyId);

    /**
     * 重放通知队列
     */
    void requeue(String notifyDetailId);

    /**
     * 查询用户站内信通知
     */
    PageResult<NotifyDetail> pageInternalByUserId(Page<NotifyDetail> page, String userId, boolean unreadOnly);

    /**
     * 查询用户自己的站内信详情
     */
    NotifyDetail getInternalByUserId(String notifyDetailId, String userId);

    /**
     * 删除用户自己的站内信详情
     */
    void deleteInternalByUserId(String notifyDetailId, String userId);

    /**
     * 统计用户未读站内信
     */
    long countUnreadSiteByUserId(String userId);

    /**
     * 标记某条站内信已读
     */
    void markSiteRead(String userId, String notifyDetailId);

    /**
     * 标记全部站内信已读
     */
    void markAllSiteRead(String userId);
}
