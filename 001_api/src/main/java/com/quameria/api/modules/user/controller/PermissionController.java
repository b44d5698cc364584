/*
 * Exposes permission CRUD and listing as POST endpoints under /user/permission. Each endpoint is
 * guarded by a RequireCorePermission code, and the ones that change data are also marked AOPLog.
 * Most calls pass straight to PermissionService. The grantable list goes through
 * AuthorizationScopeService with the id of the logged-in caller.
 */
package com.quameria.api.modules.user.controller;

import com.quameria.api.annotation.RequireCorePermission;
import com.quameria.api.bean.ModuleCode;
import com.quameria.api.modules.user.entity.Permission;
import com.quameria.api.modules.user.service.AuthorizationScopeService;
import com.quameria.api.modules.user.service.PermissionService;
import com.quameria.api.modules.user.service.UserLoginService;
import com.quameria.api.modules.user.vo.permission.BatchCreateReq;
import com.quameria.spring.annotation.AOPLog;
import com.quameria.spring.bean.Page;
import com.quameria.spring.bean.PageResult;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import static com.quameria.api.bean.CorePermissionCode.*;

/**
 * 权限接口
 *
 */
@Slf4j
@RestController
@RequestMapping("/user/permission")
@RequiredArgsConstructor
public class PermissionController {

    /**
     * Handles paging, create, update and delete.
     */
    private final PermissionService service;
    /**
     * Supplies the caller's user id for the grantable list.
     */
    private final UserLoginService userLoginService;
    /**
     * Answers which permissions the caller may grant within a module.
     */
    private final AuthorizationScopeService authorizationScopeService;

    /**
     * 权限列表
     *
     * @param page 权限分页参数
     * @return 权限分页数据
     */
    @RequireCorePermission(PERMISSION_READ)
    @PostMapping("/list")
    public PageResult<Permission> list(@RequestBody Page<Permission> page) {
        // Returns the service's page as is, with no filtering by caller.
        return service.page(page);
    }

    /**
     * 可授权权限列表
     *
     * @param moduleCode 模块-notnull
     * @return 权限列表
     */
    @RequireCorePermission(ROLE_PERMISSION_READ)
    @PostMapping("/grantable/list")
    public List<Permission> listGrantable(@RequestParam ModuleCode moduleCode) {
        // The result depends on both the module and the calling user, so two users asking about
        // the same module can get different lists.
        return authorizationScopeService.listGrantablePermission(userLoginService.getRequireLoginUserId(), moduleCode);
    }

    /**
     * 创建权限
     *
     * @param bean 权限数据
     */
    @AOPLog
    @RequireCorePermission(PERMISSION_CREATE)
    @PostMapping("/create")
    public void create(@RequestBody Permission bean) {
        // Single create. It calls the service overload that takes a Permission.
        service.create(bean);
    }

    /**
     * 批量创建权限
     *
     * @param req 批量创建权限参数
     */
    @AOPLog
    @RequireCorePermission(PERMISSION_CREATE)
    @PostMapping("/create/batch")
    public void createBatch(@RequestBody BatchCreateReq req) {
        // Batch create. It calls the create overload that takes BatchCreateReq, picked by argument
        // type.
        service.create(req);
    }

    /**
     * 修改权限
     *
     * @param bean 权限数据
     */
    @AOPLog
    @RequireCorePermission(PERMISSION_UPDATE)
    @PostMapping("/update")
    public void update(@RequestBody Permission bean) {
        // The request body carries the identity of the permission to change.
        service.update(bean);
    }

    /**
     * 删除权限
     *
     * @param id 权限 ID
     */
    @AOPLog
    @RequireCorePermission(PERMISSION_DELETE)
    @PostMapping("/delete")
    public void delete(@RequestParam("id") String id) {
        // Deletes by id taken from the request parameter, not from a body.
        service.delete(id);
    }

}
