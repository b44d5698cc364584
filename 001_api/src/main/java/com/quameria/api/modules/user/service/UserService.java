package com.quameria.api.modules.user.service;

import com.quameria.api.modules.user.entity.User;
import com.quameria.spring.service.BaseService;

import java.util.Collection;
import java.util.Map;

/**
 * 用户业务服务
 *
 */
public interface UserService extends BaseService<User, String> {

    /**
     * 根据用户名查找用户
     *
     * @param name 用户名
     * @return 用户
     */
    User getByName(String name);

    /**
     * 根据待验证邮箱查找用户
     *
     * @param email 邮箱
     * @return 用户
     */
    User getByEmail(String email);

    /**
     * 根据已验证邮箱查找用户
     *
     * @param email 邮箱
     * @return 用户
     */
    User getByVerifiedEmail(String email);

    /**
     * 根据待验证手机号查找用户
     *
     * @param phoneNo 手机号
     * @return 用户
     */
    User getByPhoneNo(String phoneNo);

    /**
     * 根据已验证手机号查找用户
     *
     * @param phoneNo 手机号
     * @return 返回值
     */
    User getByVerifiedPhoneNo(String phoneNo);

    /**
     * 验证邮箱
     *
     * @param id 用户 ID
     */
    void verifyEmail(String id);

    /**
     * 验证手机号
     *
     * @param id 用户 ID
     */
    void verifyPhoneNo(String id);

    /**
     * 根据 Id List 查询用户
     *
     * @param idList Id List
     * @return Id -> 用户
     */
    Map<String, User> mapByIdList(Collection<String> idList);
}
