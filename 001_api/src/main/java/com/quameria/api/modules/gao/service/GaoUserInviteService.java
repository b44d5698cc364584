package com.quameria.api.modules.gao.service;

import com.quameria.api.modules.gao.vo.GaoUserInviteCreateRequest;
import com.quameria.api.modules.gao.vo.GaoUserInviteCreateResponse;
import com.quameria.api.modules.gao.vo.GaoUserInviteRegisterData;
import com.quameria.api.modules.gao.vo.GaoUserInviteValidateResponse;

/**
 * 用户邀请服务
 *
 */
public interface GaoUserInviteService {

    /**
     * 创建邀请
     *
     * <ul>
     *   <li>校验邀请人信息与存在性</li>
     *   <li>生成唯一邀请码与时效</li>
     *   <li>持久化自动失效的旧码</li>
     *   <li>记录已使用的新码</li>
     * </ul>
     *
     * @param req 邀请码生成请求
     * @return 创建响应
     */
    GaoUserInviteCreateResponse create(GaoUserInviteCreateRequest req);

    /**
     * 验证邀请码
     *
     * <ul>
     *   <li>校验不为空</li>
     *   <li>查询数据库比对有效性</li>
     *   <li>校验未使用且存活</li>
     * </ul>
     *
     * @param code 邀请码
     * @return 验证结果
     */
    GaoUserInviteValidateResponse validate(String code);

    /**
     * 注册用户
     *
     * <ul>
     *   <li>重复校验被邀清单</li>
     *   <li>校验身份证存活返回信息</li>
     *   <li>校验比对邀请码数据库</li>
     *   <li>校验验证码存活置空</li>
     *   <li>创建用户数据</li>
     *   <li>更新临时邀请码使用状态</li>
     * </ul>
     *
     * @param data 注册表单
     * @return 用户Id
     */
    String register(GaoUserInviteRegisterData data);
}
