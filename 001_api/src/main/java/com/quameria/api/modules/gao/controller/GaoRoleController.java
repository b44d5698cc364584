/*
 * Returns the GAO-module roles that the logged-in user is allowed to grant. The role list comes
 * from the authorization scope service, and access is guarded by the core role-read permission
 * rather than a GAO permission.
 */
package com.quameria.api.modules.gao.controller;

import com.quameria.api.annotation.RequireCorePermission;
import com.quameria.api.bean.CorePermissionCode;
import com.quameria.api.bean.ModuleCode;
import com.quameria.api.modules.user.entity.Role;
import com.quameria.api.modules.user.service.AuthorizationScopeService;
import com.quameria.api.modules.user.service.UserLoginService;
import com.quameria.spring.annotation.AOPLog;
import com.quameria.spring.annotation.RequestRateLimit;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 高订单角色接口
 *
 * <p>提供高订单可授权角色查询能力。</p>
 */
@RestController
@RequestMapping("/gao/role")
@RequiredArgsConstructor
public class GaoRoleController {

    private final UserLoginService userLoginService;

    private final AuthorizationScopeService authorizationScopeService;

    /**
     * 获取当前登录用户可授权的高订单角色列表
     *
     * @return 可授权的角色列表
     */
    @AOPLog
    @RequestRateLimit
    @RequireCorePermission(CorePermissionCode.ROLE_READ)
    @PostMapping("/available/list")
    public List<Role> availableList() {
        // The current login user id and the GAO module code together scope the lookup, so the
        // result depends on who is calling.
        return authorizationScopeService.listGrantableRole(userLoginService.getRequireLoginUserId(), ModuleCode.GAO);
    }

}
