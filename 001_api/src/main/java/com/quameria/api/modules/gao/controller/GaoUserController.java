/*
 * Serves POST endpoints under /gao/user for inviting, registering, listing, reading, creating,
 * updating, moving and deleting Gao users. Every handler is logged and rate-limited by
 * annotations, and all but the two public invite endpoints require a Gao permission code. Handlers
 * hand storage work to the Gao user and invite services, then either enrich the result or reload
 * it. List and detail attach the base user record and its roles, while create, update and
 * transferStore re-read the saved row by id. For callers without the global manager role, list and
 * create are forced onto the store of the logged-in user.
 */
package com.quameria.api.modules.gao.controller;

import com.fasterxml.jackson.annotation.JsonView;
import com.quameria.api.bean.ModuleCode;
import com.quameria.api.modules.common.entity.Attachment;
import com.quameria.api.modules.common.service.AttachmentService;
import com.quameria.api.modules.gao.annotation.RequireGaoPermission;
import com.quameria.api.modules.gao.bean.GaoPermissionCode;
import com.quameria.api.modules.gao.bean.GaoRoleCode;
import com.quameria.api.modules.gao.entity.GaoUser;
import com.quameria.api.modules.gao.service.GaoStoreService;
import com.quameria.api.modules.gao.service.GaoUserInviteService;
import com.quameria.api.modules.gao.service.GaoUserService;
import com.quameria.api.modules.gao.vo.GaoUserInviteCreateRequest;
import com.quameria.api.modules.gao.vo.GaoUserInviteCreateResponse;
import com.quameria.api.modules.gao.vo.GaoUserInviteRegisterData;
import com.quameria.api.modules.gao.vo.GaoUserInviteRegisterRequest;
import com.quameria.api.modules.gao.vo.GaoUserInviteValidateRequest;
import com.quameria.api.modules.gao.vo.GaoUserInviteValidateResponse;
import com.quameria.api.modules.user.entity.Role;
import com.quameria.api.modules.user.service.RoleChecker;
import com.quameria.api.modules.user.service.RoleService;
import com.quameria.api.modules.user.service.UserLoginService;
import com.quameria.api.modules.user.service.UserRoleService;
import com.quameria.api.modules.user.service.UserService;
import com.quameria.api.modules.user.vo.LoginResponse;
import com.quameria.java.TimiJava;
import com.quameria.java.bean.timi.TimiException;
import com.quameria.spring.annotation.AOPLog;
import com.quameria.spring.annotation.CaptchaValid;
import com.quameria.spring.annotation.RequestRateLimit;
import com.quameria.spring.bean.Page;
import com.quameria.spring.bean.PageResult;
import com.quameria.spring.util.ResponseView;

import jakarta.validation.Valid;

import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Gao 用户控制层
 *
 * @see GaoUser
 */
@RestController
@AllArgsConstructor
@RequestMapping("/gao/user")
public class GaoUserController {

    private final UserService userService;
    private final RoleService roleService;
    private final RoleChecker roleChecker;
    private final GaoUserService service;
    private final GaoUserInviteService inviteService;
    private final UserRoleService userRoleService;
    private final GaoStoreService gaoStoreService;
    private final UserLoginService userLoginService;
    private final AttachmentService attachmentService;

    /**
     * Creating an invite needs the same USER_CREATE permission as creating a user directly.
     */
    @AOPLog
    @RequestRateLimit
    @RequireGaoPermission(GaoPermissionCode.USER_CREATE)
    @PostMapping("/invite")
    public GaoUserInviteCreateResponse invite(@RequestBody @Valid GaoUserInviteCreateRequest req) {
        return inviteService.create(req);
    }

    /**
     * No Gao permission is required here, so a holder of an invite code can check it before having
     * an account; the rate limit value is raised to 20.
     */
    @AOPLog
    @RequestRateLimit(20)
    @PostMapping("/invite/validate")
    public GaoUserInviteValidateResponse validateInvite(@RequestBody @Valid GaoUserInviteValidateRequest req) {
        return inviteService.validate(req.getCode());
    }

    /**
     * Registration is the most guarded public path: a captcha must pass and the limit is 5 calls
     * in 60 seconds.
     */
    @AOPLog
    @JsonView(ResponseView.Public.class)
    @CaptchaValid
    @RequestRateLimit(value = 5, inSeconds = 60)
    @PostMapping("/invite/register")
    public LoginResponse registerByInvite(@RequestBody @Valid GaoUserInviteRegisterRequest req) {
        GaoUserInviteRegisterData data = req.getData();
        // The invite service creates the account and returns its user id, which the login call
        // below needs.
        String userId = inviteService.register(data);
        // The new user is logged in immediately, with a freshly generated random UUID string as
        // the first argument, so the response already carries a LoginResponse.
        return userLoginService.login(UUID.randomUUID().toString(), userId);
    }

    @AOPLog
    @RequestRateLimit
    @RequireGaoPermission(GaoPermissionCode.USER_READ)
    @PostMapping("/list")
    @JsonView(ResponseView.Public.class)
    public PageResult<GaoUser> list(@RequestBody Page<GaoUser> page) {
        if (!roleChecker.hasAny(ModuleCode.GAO, GaoRoleCode.GLOBAL_MANAGER.name())) {
            // 非全局管理员仅可查看所属门店用户
            page.setEqualsExample(TimiJava.defaultIfNull(page.getEqualsExample(), new GaoUser()));
            // Any storeId the client put in the filter is overwritten, so a non-global manager
            // cannot page through another store's users.
            page.getEqualsExample().setStoreId(gaoStoreService.getByUserId(userLoginService.getRequireLoginUserId()).getId());
        }
        var result = service.page(page);
        // User ids are collected once so users and roles load in two batched lookups instead of
        // one query per row.
        var userIdList = result.getList().stream().map(GaoUser::getUserId).toList();
        var userMap = userService.mapByIdList(userIdList);
        var roleMap = userRoleService.mapRoleListByUserIdList(userIdList);
        for (var gaoUser : result.getList()) {
            gaoUser.setUser(userMap.get(gaoUser.getUserId()));
            // The role list is set on the nested user record looked up just above, keyed by the
            // same user id.
            gaoUser.getUser().setRoleEntityList(roleMap.get(gaoUser.getUserId()));
        }
        return result;
    }

    @AOPLog
    @RequestRateLimit
    @RequireGaoPermission(GaoPermissionCode.USER_READ)
    @PostMapping("/detail")
    @JsonView(ResponseView.Public.class)
    public GaoUser detail(@RequestParam String id) {
        var result = service.get(id);
        // An unknown id raises TimiException with "not found gao user" instead of returning null.
        TimiException.required(result, "not found gao user");
        var user = userService.get(result.getUserId());
        // Attachments are looked up with the USER business type against the base user id, not the
        // Gao user id.
        user.setAttachmentList(attachmentService.listByBizId(Attachment.BizType.USER, user.getId()));
        // Role codes, role entities and permission codes are filled in separately, so the response
        // carries all three views.
        user.setRoleList(userRoleService.listAllRoleCodeByUserId(user.getId()));
        user.setRoleEntityList(userRoleService.listRoleByUserId(user.getId()));
        user.setPermissionList(userRoleService.listAllPermissionCodeByUserId(user.getId()));
        result.setUser(user);
        return result;
    }
    @AOPLog
    @RequestRateLimit
    @RequireGaoPermission(GaoPermissionCode.USER_CREATE)
    @PostMapping("/create")
    @JsonView(ResponseView.Public.class)
    public GaoUser create(@RequestBody GaoUser gaoUser) {
        // Follows the same rule as list: without the global manager role, the caller's own store
        // replaces any storeId in the body.
        if (!roleChecker.hasAny(ModuleCode.GAO, GaoRoleCode.GLOBAL_MANAGER.name())) {
            // 非全局管理员仅可新增所属门店用户
            gaoUser.setStoreId(gaoStoreService.getByUserId(userLoginService.getRequireLoginUserId()).getId());
        }
        service.create(gaoUser);
        // The entity is read back by the id the create call left on gaoUser, so the response shows
        // the stored state.
        return service.get(gaoUser.getId());
    }

    @AOPLog
    @RequestRateLimit
    @RequireGaoPermission(GaoPermissionCode.USER_UPDATE)
    @PostMapping("/update")
    @JsonView(ResponseView.Public.class)
    public GaoUser update(@RequestBody GaoUser gaoUser) {
        service.update(gaoUser);
        return service.get(gaoUser.getId());
    }

    @AOPLog
    @RequestRateLimit
    @RequireGaoPermission(GaoPermissionCode.USER_UPDATE)
    @PostMapping("/transfer/store")
    @JsonView(ResponseView.Public.class)
    public GaoUser transferStore(@RequestBody GaoUser gaoUser) {
        // Moving a user to another store is gated by USER_UPDATE, like an ordinary update, and
        // also returns the reloaded row.
        service.transferStore(gaoUser);
        return service.get(gaoUser.getId());
    }

    @AOPLog
    @RequestRateLimit
    @RequireGaoPermission(GaoPermissionCode.USER_DELETE)
    @PostMapping("/delete")
    public void delete(@RequestParam String id) {
        service.delete(id);
    }

    @AOPLog
    @RequestRateLimit
    @RequireGaoPermission(GaoPermissionCode.USER_READ)
    @PostMapping("/role/list")
    public List<Role> roleList() {
        // Only roles of the GAO module are returned.
        return roleService.listByModuleCode(ModuleCode.GAO);
    }

}
