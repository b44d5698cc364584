package com.synetro.service.bean;

import com.quameria.spring.util.ResponseView;

/**
 * SDK 响应视图
 */
public interface SDK extends ResponseView.Public {}
