package com.synetro.service;

import lombok.RequiredArgsConstructor;

/**
 * 服务模块
 * 用于关联不同系统间接口和数据格式
 */
@RequiredArgsConstructor
public abstract class AbstractService {

    /**
     * 源平台
     */
    protected final AbstractServiceConfig fromConfig;

    /**
     * 目标平台
     */
    protected final AbstractServiceConfig toConfig;
}
