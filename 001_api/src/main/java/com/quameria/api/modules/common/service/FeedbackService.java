package com.quameria.api.modules.common.service;

import com.quameria.api.modules.common.entity.Feedback;
import com.quameria.spring.service.BaseService;

/**
 * 意见反馈服务
 */
public interface FeedbackService extends BaseService<Feedback, String> {

}
