package com.quameria.api.modules.user.service;

import com.synetro.ms.notify.vo.sms.CaptchaVerifyReq;
import com.quameria.api.modules.user.entity.User;
import com.quameria.api.modules.user.vo.LoginRequest;
import com.quameria.api.modules.user.vo.LoginResponse;
import com.quameria.spring.TimiSpring;

/**
 * Covers password and SMS login, the login user looked up by token, logout, password change, phone
 * verification and deactivation. getLoginUser may give null for an anonymous caller, while
 * getRequireLoginUser is the variant for paths that need a logged-in user.
 */
public interface UserLoginService {

    /**
     * 登录，依次尝试密码、短信
     *
     * @param req 请求参数
     * @return 登录响应
     */
    LoginResponse login(LoginRequest req);

    /**
     * 以指定令牌登录用户
     *
     * @param token  令牌
     * @param userId 用户 ID
     * @return 登录响应
     */
    LoginResponse login(String token, String userId);

    /**
     * <p> 短信登录，不存在则自动创建本地账户
     * <p> ⚠️ 需校验手机号是已验证的
     *
     * @param req 请求参数
     * @return 返回值
     */
    LoginResponse loginBySms(CaptchaVerifyReq req);

    /**
     * 根据当前登录令牌获取用户信息
     *
     * @return 用户信息
     */
    default User getLoginUser() {
        // The token comes from TimiSpring for the current request, so this only has meaning inside
        // one.
        return getLoginUser(TimiSpring.getToken());
    }

    /**
     * 根据令牌获取用户信息
     *
     * @param token 令牌
     * @return 用户信息
     */
    User getLoginUser(String token);

    /**
     * 当前用户是否已登录
     *
     * @return 是否已登录
     */
    default boolean isLogged() {
        // Logged in means the current token resolves to a user. A null lookup result means not
        // logged in.
        return getLoginUser() != null;
    }

    /**
     * 获取当前已登录用户信息
     *
     * @return 用户信息
     */
    User getRequireLoginUser();

    /**
     * 获取当前登录用户 Id
     *
     * @return 用户 Id
     */
    default String getRequireLoginUserId() {
        // The result is dereferenced straight away, so getRequireLoginUser must not return null
        // here.
        return getRequireLoginUser().getId();
    }

    /**
     * 退出登录
     */
    void logout();

    /**
     * 修改密码并强制更新令牌
     *
     * @param oldPassword 旧密码
     * @param newPassword 新密码
     */
    void updatePassword(String oldPassword, String newPassword);

    /**
     * 发送验证手机验证码
     *
     * @param phoneNo 手机号
     */
    void sendPhoneVerifyCode(String phoneNo);

    /**
     * 验证手机号
     *
     * @param phoneNo 手机号
     * @param code 验证码
     */
    void verifyPhoneNo(String phoneNo, String code);

    /**
     * 注销
     *
     * @param password 密码
     */
    void deactivate(String password);

}
