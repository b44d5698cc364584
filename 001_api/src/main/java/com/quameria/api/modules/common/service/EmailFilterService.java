package com.quameria.api.modules.common.service;

import com.quameria.api.modules.common.entity.EmailFilter;
import com.quameria.spring.service.BaseService;

/**
 * 邮箱过滤服务
 */
public interface EmailFilterService extends BaseService<EmailFilter, String> {

}
