package com.quameria.api.modules.gao.service;

import com.quameria.api.modules.gao.entity.GaoUser;
import com.quameria.spring.service.BaseService;

/**
 * 用户 Service 接口
 *
 */
public interface GaoUserService extends BaseService<GaoUser, String> {

    /**
     * 修改用户数据的隶属
     *
     * @param req 转移数据
     */
    void transferStore(GaoUser req);
}
