/*
 * Exposes the /user endpoints. Administrative listing, detail, create, update and delete go
 * straight to UserService behind permission annotations. Register, login, token login, logout,
 * password, phone and cancel calls go to UserLoginService. Register creates the account and then
 * logs in with the same name and password. Current-user update merges the request into the stored
 * record, replaces avatar attachments, and returns a fresh login response.
 */
package com.quameria.api.modules.user.controller;

import com.fasterxml.jackson.annotation.JsonView;
import com.quameria.api.annotation.RequireCorePermission;
import com.quameria.api.bean.CorePermissionCode;
import com.quameria.api.modules.common.bean.ImageType;
import com.quameria.api.modules.common.entity.Attachment;
import com.quameria.api.modules.common.service.AttachmentService;
import com.quameria.api.modules.user.bean.Gender;
import com.quameria.api.modules.user.entity.User;
import com.quameria.api.modules.user.service.UserLoginService;
import com.quameria.api.modules.user.service.UserService;
import com.quameria.api.modules.user.vo.CancelRequest;
import com.quameria.api.modules.user.vo.LoginRequest;
import com.quameria.api.modules.user.vo.LoginResponse;
import com.quameria.api.modules.user.vo.PhoneVerifyCodeSendRequest;
import com.quameria.api.modules.user.vo.PhoneVerifyRequest;
import com.quameria.api.modules.user.vo.UpdatePasswordRequest;
import com.quameria.java.TimiJava;
import com.quameria.spring.TimiSpring;
import com.quameria.spring.annotation.AOPLog;
import com.quameria.spring.annotation.CaptchaValid;
import com.quameria.spring.annotation.RequestRateLimit;
import com.quameria.spring.annotation.RequiredToken;
import com.quameria.spring.bean.CaptchaData;
import com.quameria.spring.bean.Page;
import com.quameria.spring.bean.PageResult;
import com.quameria.spring.util.ResponseView;

import jakarta.validation.Valid;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 用户
 * <p>
 * 协助请求用户的会话管理
 * <br/>
 * 处理前端传递的验证码校验 -> 分发到对应方法
 * <br/>
 * 协助实现属于用户的业务逻辑
 *
 */
@Slf4j
@Validated
@RestController
@RequestMapping("/user")
@RequiredArgsConstructor
public class UserController {

    /**
     * Final fields, so the Lombok constructor injects all three; the controller keeps no other
     * state.
     */
    private final UserService userService;
    private final UserLoginService userLoginService;
    private final AttachmentService attachmentService;

    @RequestRateLimit
    @RequireCorePermission(CorePermissionCode.USER_READ)
    @PostMapping("/list")
    public PageResult<User> list(@RequestBody Page<User> page) {
        // The paging request from the body is passed through unchanged, and the service builds the
        // page result.
        return userService.page(page);
    }

    @AOPLog
    @RequestRateLimit
    @RequireCorePermission(CorePermissionCode.USER_READ)
    @RequestMapping("/detail")
    public User detail(@RequestParam String id) {
        // @RequestMapping without a method accepts any HTTP verb here; id is a required query or
        // form parameter.
        return userService.get(id);
    }

    @AOPLog
    @RequestRateLimit
    @RequireCorePermission(CorePermissionCode.USER_CREATE)
    @PostMapping("/create")
    public void create(@RequestBody User user) {
        // The body is handed over as is; this endpoint adds no validation or defaults.
        userService.create(user);
    }

    @AOPLog
    @RequestRateLimit
    @RequireCorePermission(CorePermissionCode.USER_UPDATE)
    @PostMapping("/update")
    public void update(@RequestBody User user) {
        userService.update(user);
    }

    @AOPLog
    @RequestRateLimit
    @RequireCorePermission(CorePermissionCode.USER_DELETE)
    @RequestMapping("/delete")
    public void delete(@RequestParam String id) {
        userService.delete(id);
    }

    @AOPLog
    @JsonView(ResponseView.Public.class)
    @RequestRateLimit
    @CaptchaValid
    @PostMapping("/register")
    public LoginResponse register(@RequestBody @Valid CaptchaData<User> user) {
        // Create runs before login so the new account exists when login looks it up; name and
        // password are read from the same data object after create has run.
        userService.create(user.getData());

        LoginRequest loginRequest = new LoginRequest();
        loginRequest.setUser(user.getData().getName());
        loginRequest.setPassword(user.getData().getPassword());
        // The response is the login result, so a successful registration also returns a session.
        return userLoginService.login(loginRequest);
    }

    @AOPLog
    @JsonView(ResponseView.Public.class)
    @RequestRateLimit
    @CaptchaValid
    @PostMapping("/login")
    public LoginResponse login(@RequestBody @Valid CaptchaData<LoginRequest> req) {
        // Only the wrapped data reaches login; the wrapper's other captcha fields are not used in
        // this method.
        return userLoginService.login(req.getData());
    }

    @AOPLog
    @JsonView(ResponseView.Public.class)
    @RequiredToken
    @RequestRateLimit
    @RequestMapping("/login/token")
    public LoginResponse token() {
        // Reuses the token already on the request together with the id of the logged-in user, so
        // no credentials are needed.
        return userLoginService.login(TimiSpring.getToken(), userLoginService.getRequireLoginUserId());
    }

    @AOPLog
    @RequiredToken
    @RequestRateLimit
    @PostMapping("/current/update")
    public LoginResponse updateCurrent(@RequestBody User user) {
        // The stored record is loaded again so that fields left out of the body keep their saved
        // values.
        User loginUser = userLoginService.getRequireLoginUser();
        User dbUser = userService.get(loginUser.getId());

        // Empty name or nick and null gender, avatar type or wrapper type keep the old value, e.g.
        // body {nick:"Ann", name:""} changes only nick.
        dbUser.setName(TimiJava.defaultIfEmpty(user.getName(), dbUser.getName()));
        dbUser.setNick(TimiJava.defaultIfEmpty(user.getNick(), dbUser.getNick()));
        dbUser.setGender(TimiJava.defaultIfNull(user.getGender(), dbUser.getGender()));
        // Description has no fallback, so a body without it sets the stored description to null.
        dbUser.setDescription(user.getDescription());
        dbUser.setAvatarType(TimiJava.defaultIfNull(user.getAvatarType(), dbUser.getAvatarType()));
        dbUser.setWrapperType(TimiJava.defaultIfNull(user.getWrapperType(), dbUser.getWrapperType()));

        // Record update runs first, then attachments, so the login response below reflects both.
        userService.update(dbUser);
        updateCurrentAvatar(loginUser.getId(), user.getTempFileIdList());
        // 返回更新后的登录信息
        return userLoginService.login(TimiSpring.getToken(), loginUser.getId());
    }

    @AOPLog
    @PostMapping("/logout")
    public void logout() {
        // Unlike the other session endpoints, this one carries no @RequiredToken annotation.
        userLoginService.logout();
    }

    @AOPLog
    @RequiredToken
    @PostMapping("/update/password")
    public void updatePassword(@RequestBody @Valid UpdatePasswordRequest req) {
        // Old value comes first, then the new one; the service receives both.
        userLoginService.updatePassword(req.getOldValue(), req.getNewValue());
    }

    @AOPLog
    @RequireCorePermission(CorePermissionCode.USER_UPDATE)
    @PostMapping("/update/email")
    public void updateEmail() {
    }

    @AOPLog
    @RequiredToken
    @PostMapping("/phone/verify/send")
    public void sendPhoneCode(@RequestBody @Valid PhoneVerifyCodeSendRequest req) {
        // Only the phone number is forwarded; the code itself is sent by the service.
        userLoginService.sendPhoneVerifyCode(req.getPhoneNo());
    }

    @AOPLog
    @RequiredToken
    @PostMapping("/phone/verify")
    public void verifyPhone(@RequestBody @Valid PhoneVerifyRequest req) {
        // The number and the code are passed together so the service can match them.
        userLoginService.verifyPhoneNo(req.getPhoneNo(), req.getVerifyCode());
    }

    @AOPLog
    @RequiredToken
    @PostMapping("/cancel")
    public void cancel(@RequestBody @Valid CancelRequest req) {
        // Deactivation takes the current password from the body.
        userLoginService.deactivate(req.getPassword());
    }

    /** 保留非头像附件，以新上传的临时文件替换头像附件 */
    private void updateCurrentAvatar(String userId, List<String> tempFileIdList) {
        // A null or empty list returns early, leaving every existing attachment, the avatar
        // included, as it is.
        if (tempFileIdList == null || tempFileIdList.isEmpty()) {
            return;
        }

        // Existing avatar attachments are filtered out; every other attachment is carried over as
        // a stub holding only its id.
        List<Attachment> items = attachmentService.listByBizId(Attachment.BizType.USER, userId)
                .stream()
                .filter(it -> !User.AttachType.AVATAR.name().equals(it.getAttachType()))
                .map(it -> {
                    Attachment attachment = new Attachment();
                    attachment.setId(it.getId());
                    return attachment;
                }).toList();

        // Each temporary file id becomes a new attachment typed as avatar, e.g. two ids give two
        // avatar entries.
        List<Attachment> avatarItems = tempFileIdList.stream().map(tempFileId -> {
            Attachment attachment = new Attachment();
            attachment.setTempFileId(tempFileId);
            attachment.setAttachTypeValue(User.AttachType.AVATAR);
            return attachment;
        }).toList();
        // Stream.toList returns an unmodifiable list, so it is copied before addAll.
        items = new ArrayList<>(items);
        items.addAll(avatarItems);
        // The full list of kept attachments plus new avatars is passed for this user's USER
        // business type.
        attachmentService.updateByBizId(Attachment.BizType.USER, userId, items);
    }
}
