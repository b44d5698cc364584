/*
 * Authenticates users by password or by SMS captcha. Each session is a Redis entry from
 * USER:TOKEN: plus a random UUID token to the user id, and it expires after the system token TTL.
 * Other methods turn the request token back into a user through that entry. Password change and
 * deactivation re-check the password and then destroy the current token. Phone binding stores a
 * six-digit code under USER:PHONE:VERIFY: plus the number for five minutes, and clears it once it
 * matches.
 */
package com.quameria.api.modules.user.service.implement;

import com.synetro.ms.notify.SmsNotifyService;
import com.synetro.ms.notify.bean.NotifyDetail;
import com.synetro.ms.notify.vo.sms.CaptchaVerifyReq;
import com.quameria.api.modules.common.entity.Attachment;
import com.quameria.api.modules.common.entity.Setting;
import com.quameria.api.modules.common.service.AttachmentService;
import com.quameria.api.modules.common.service.SettingService;
import com.quameria.api.modules.user.entity.User;
import com.quameria.api.modules.user.service.UserLoginService;
import com.quameria.api.modules.user.service.UserRoleService;
import com.quameria.api.modules.user.service.UserService;
import com.quameria.api.modules.user.vo.LoginRequest;
import com.quameria.api.modules.user.vo.LoginResponse;
import com.quameria.java.TimiJava;
import com.quameria.java.bean.timi.TimiCode;
import com.quameria.java.bean.timi.TimiException;
import com.quameria.spring.TimiSpring;
import com.quameria.spring.util.Redis;
import com.quameria.utils.Digest;
import com.quameria.utils.Regex;
import com.quameria.utils.Time;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 用户登录服务实现
 */
@Slf4j
@Service
@RequiredArgsConstructor(onConstructor_ = @Lazy)
public class UserLoginServiceImplement implements UserLoginService, TimiJava {

    private static final String USER_TOKEN_KEY_PREFIX = "USER:TOKEN:";
    private static final String PHONE_VERIFY_KEY_PREFIX = "USER:PHONE:VERIFY:";
    /**
     * 5 × 60 × 1,000 = 300,000, which is five minutes in milliseconds.
     */
    private static final long PHONE_VERIFY_CODE_TTL = 5 * 60 * 1_000L;
    /**
     * One shared SecureRandom generates every phone code.
     */
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    private final UserService userService;
    private final SettingService settingService;
    private final UserRoleService userRoleService;
    private final SmsNotifyService smsNotifyService;
    private final AttachmentService attachmentService;
    /**
     * Holds token-to-user-id session entries; redisUserPhoneVerify below holds phone-to-code
     * entries.
     */
    private final Redis<String, String> redisUserToken;

    @Qualifier("redisUserPhoneVerify")
    private final Redis<String, String> redisUserPhoneVerify;

    @Override
    @Transactional("timiServerTransactionManager")
    public LoginResponse login(LoginRequest req) {
        // 支持多种登录方式
        User dbUser = userService.get(req.getUser());
        if (dbUser == null && req.getUser().contains("@")) {
            dbUser = userService.getByVerifiedEmail(req.getUser());
        } else if (dbUser == null && Regex.isMatch("^1[3-9]\\d{9}$", req.getUser())) {
            dbUser = userService.getByVerifiedPhoneNo(req.getUser());
        } else if (dbUser == null) {
            dbUser = userService.getByName(req.getUser());
        }
        TimiException.required(dbUser, "not found user");

        // The password is checked before the ban flag, so a banned user with a wrong password sees
        // "invalid password".
        boolean isValid = Digest.argon2idVerify(dbUser.getPassword(), req.getPassword());
        TimiException.requiredTrue(isValid, "invalid password");
        TimiException.requiredTrue(!dbUser.isBanning(), "banned user");

        return login(UUID.randomUUID().toString(), dbUser.getId());
    }

    @Override
    public LoginResponse login(String token, String userId) {
        // expireAt - now equals the TTL setting, so the Redis entry and the returned expireAt end
        // together. Example: a TTL of 7,200,000 and a now of 1,000 give an expireAt of 7,201,000
        // and a Redis TTL of 7,200,000.
        Long time = settingService.getSystem(Setting.Module.User.TOKEN_TTL).asTime();
        long now = Time.now();
        long expireAt = now + time;

        redisUserToken.set(getUserTokenKey(token), userId, expireAt - now);

        LoginResponse result = new LoginResponse();
        result.setToken(token);
        result.setExpireAt(expireAt);
        result.setUser(userService.get(userId));

        // Login IP and time are saved first. Permission codes, role codes and attachments are set
        // after the update call, so that update does not include them.
        User user = result.getUser();
        user.setLastLoginIP(TimiSpring.getRequestIP());
        user.setLastLoginAt(Time.now());
        userService.update(user);

        user.setPermissionList(userRoleService.listAllPermissionCodeByUserId(user.getId()));
        user.setRoleList(userRoleService.listAllRoleCodeByUserId(user.getId()));
        user.setAttachmentList(attachmentService.listByBizId(Attachment.BizType.USER, user.getId()));
        return result;
    }

    @Override
    public LoginResponse loginBySms(CaptchaVerifyReq req) {
        try {
            NotifyDetail detail = smsNotifyService.captchaVerify(req);
            // The phone number comes from the verified captcha's send target. The lookup is by
            // phone number, not only by verified numbers, and the first SMS login marks the phone
            // as verified.
            User user = userService.getByPhoneNo(detail.getSendTo());
            TimiException.required(user, "not found user");
            TimiException.requiredTrue(!user.isBanning(), "banned user");
            if (!user.isValidPhone()) {
                user.setPhoneNoVerifyAt(Time.now());
                userService.update(user);
            }
            return login(UUID.randomUUID().toString(), user.getId());
        } catch (IOException e) {
            log.error("login by sms error", e);
            throw new TimiException(TimiCode.ERROR, "验证短信失败");
        }
    }

    @Override
    public User getLoginUser(String token) {
        // Unlike getRequireLoginUser, a missing or expired token returns null instead of throwing.
        if (TimiJava.isEmpty(token)) {
            return null;
        }
        String userId = redisUserToken.get(getUserTokenKey(token));
        if (TimiJava.isEmpty(userId)) {
            return null;
        }
        return userService.get(userId);
    }

    @Override
    public User getRequireLoginUser() {
        String token = TimiSpring.getToken();
        TimiException.required(token, "not found token");
        String userId = redisUserToken.get(getUserTokenKey(token));
        // A token whose Redis entry has expired or been destroyed fails here as an invalid token.
        TimiException.required(userId, "invalid token");
        return userService.get(userId);
    }

    @Override
    public void logout() {
        // Only the current request's token entry is removed.
        redisUserToken.destroy(getUserTokenKey(TimiSpring.getToken()));
    }

    @Override
    @Transactional("timiServerTransactionManager")
    public void updatePassword(String oldPassword, String newPassword) {
        // The passwords are compared as raw strings before the user is loaded, so reusing the same
        // password fails without a session lookup.
        TimiException.requiredTrue(!oldPassword.equals(newPassword), "new password cannot be same as old password");
        User user = getRequireLoginUser();
        boolean isValid = Digest.argon2idVerify(user.getPassword(), oldPassword);
        TimiException.requiredTrue(isValid, "invalid old password");

        // A fresh User carrying only the id and the new argon2id hash is passed to update. After
        // that, the current session is ended.
        User update = new User();
        update.setId(user.getId());
        update.setPassword(Digest.argon2id(newPassword));
        userService.update(update);
        logout();
    }

    @Override
    @Transactional("timiServerTransactionManager")
    public void sendPhoneVerifyCode(String phoneNo) {
        TimiException.requiredTrue(Regex.isMatch("^1[3-9]\\d{9}$", phoneNo), "invalid phone number");
        User verifiedUser = userService.getByPhoneNo(phoneNo);
        User loginUser = getRequireLoginUser();
        // A number already owned by another user is rejected; sending a code to one's own number
        // is allowed.
        TimiException.requiredTrue(verifiedUser == null || verifiedUser.getId().equals(loginUser.getId()), "existed phone number");

        // nextInt(1,000,000) gives 0 to 999,999, padded to six digits; for example, 4217 becomes
        // "004217". A new code overwrites any earlier one for that number.
        String verifyCode = "%06d".formatted(SECURE_RANDOM.nextInt(1_000_000));
        redisUserPhoneVerify.set(getPhoneVerifyKey(phoneNo), verifyCode, PHONE_VERIFY_CODE_TTL);
        log.info("手机号验证码 phoneNo={}, code={}", phoneNo, verifyCode);
    }

    @Override
    @Transactional("timiServerTransactionManager")
    public void verifyPhoneNo(String phoneNo, String verifyCode) {
        TimiException.requiredTrue(Regex.isMatch("^1[3-9]\\d{9}$", phoneNo), "invalid phone number");
        TimiException.required(verifyCode, "not found verify code");

        User user = getRequireLoginUser();
        User verifiedUser = userService.getByPhoneNo(phoneNo);
        // Ownership is checked again because another user may have taken the number since the code
        // was sent.
        TimiException.requiredTrue(verifiedUser == null || verifiedUser.getId().equals(user.getId()), "existed phone number");

        String cacheCode = redisUserPhoneVerify.get(getPhoneVerifyKey(phoneNo));
        TimiException.required(cacheCode, "invalid verify code");
        TimiException.requiredTrue(cacheCode.equals(verifyCode), "invalid verify code");

        User update = new User();
        update.setId(user.getId());
        update.setPhoneNo(phoneNo);
        update.setPhoneNoVerifyAt(Time.now());
        userService.update(update);
        // The code is destroyed after the update so that it can be used only once.
        redisUserPhoneVerify.destroy(getPhoneVerifyKey(phoneNo));
    }

    @Override
    @Transactional("timiServerTransactionManager")
    public void deactivate(String password) {
        User user = getRequireLoginUser();
        // The account named exactly "System" is refused before the password check.
        TimiException.requiredTrue(!"System".equals(user.getName()), "can not deactivate System user");
        boolean isValid = Digest.argon2idVerify(user.getPassword(), password);
        TimiException.requiredTrue(isValid, "invalid password");
        // The session is ended before the user row is deleted.
        logout();
        userService.delete(user.getId());
    }

    /**
     * 获取手机号验证码 Redis Key。
     *
     * @param phoneNo 手机号
     * @return Redis Key
     */
    private String getPhoneVerifyKey(String phoneNo) {
        return "%s%s".formatted(PHONE_VERIFY_KEY_PREFIX, phoneNo);
    }

    /**
     * 获取用户登录态 Redis Key。
     *
     * @param token 登录态标识
     * @return Redis Key
     */
    private String getUserTokenKey(String token) {
        return "%s%s".formatted(USER_TOKEN_KEY_PREFIX, token);
    }

}
