/*
 * Serves role management under /user/role: listing, details, create, update and delete, parent and
 * delegation changes, and binding roles to users. Each endpoint delegates to RoleService,
 * UserRoleService or PermissionService. Read endpoints that name a role or list roles first narrow
 * the result to roles the caller can manage. That set is rebuilt on every call by asking
 * RoleService for manageable roles in each ModuleCode. Detail-bearing responses are filled through
 * fillRoleDetail, which runs several service queries per role.
 */
package com.quameria.api.modules.user.controller;

import com.quameria.api.annotation.RequireCorePermission;
import com.quameria.api.bean.ModuleCode;
import com.quameria.api.modules.user.entity.Permission;
import com.quameria.api.modules.user.entity.Role;
import com.quameria.api.modules.user.service.PermissionService;
import com.quameria.api.modules.user.service.RoleService;
import com.quameria.api.modules.user.service.UserLoginService;
import com.quameria.api.modules.user.service.UserRoleService;
import com.quameria.api.modules.user.vo.role.UserRoleAuthorizeRequest;
import com.quameria.java.bean.timi.TimiCode;
import com.quameria.java.bean.timi.TimiException;
import com.quameria.spring.annotation.AOPLog;
import com.quameria.spring.annotation.RequiredToken;
import com.quameria.spring.bean.Page;
import com.quameria.spring.bean.PageResult;
import com.quameria.spring.entity.UUIDEntity;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import static com.quameria.api.bean.CorePermissionCode.*;

/**
 * 角色接口
 *
 */
@Slf4j
@RestController
@RequestMapping("/user/role")
@RequiredArgsConstructor
public class RoleController {

    /**
     * Serves role queries, changes and the manageable-role lookups used for filtering.
     */
    private final RoleService service;

    /**
     * Reads and writes user-role bindings.
     */
    private final UserRoleService userRoleService;
    /**
     * Supplies the caller's id for the current-user role list.
     */
    private final UserLoginService userLoginService;
    /**
     * Lists permissions bound directly to given role ids.
     */
    private final PermissionService permissionService;

    /**
     * 角色列表
     *
     * @param page 角色分页参数
     * @return 角色分页数据
     */
    @RequireCorePermission(ROLE_READ)
    @PostMapping("/list")
    public PageResult<Role> list(@RequestBody Page<Role> page) {
        // Computed before paging, with one service call per module.
        Set<String> manageableRoleIdSet = listManageableRoleId();
        // The service pages first. Filtering happens afterwards, so a returned page can hold fewer
        // roles than the requested page size.
        PageResult<Role> result = service.page(page);
        // A null list is returned unchanged, without filtering or detail filling.
        if (result.getList() != null) {
            result.setList(result.getList().stream()
                    .filter(role -> manageableRoleIdSet.contains(role.getId()))
                    .toList());
            // Fills details only for roles that survived the filter.
            result.getList().forEach(this::fillRoleDetail);
        }
        return result;
    }

    /**
     * 可管理角色列表
     *
     * @param moduleCode 模块-notnull
     * @return 角色列表
     */
    @RequireCorePermission(ROLE_READ)
    @PostMapping("/manageable/list")
    public List<Role> listManageableRole(@RequestParam ModuleCode moduleCode) {
        // Returns the service result for one module without any further filtering here.
        return service.listManageableRole(moduleCode);
    }

    /**
     * 可授予角色列表
     *
     * @param moduleCode 模块-notnull
     * @return 角色列表
     */
    @RequireCorePermission(USER_ROLE_READ)
    @PostMapping("/grantable/list")
    public List<Role> listGrantableRole(@RequestParam ModuleCode moduleCode) {
        // Passes the module straight through. Unlike the list endpoints, the result is not
        // narrowed to manageable roles.
        return service.listGrantableRole(moduleCode);
    }

    /**
     * 当前用户角色详细列表
     *
     * @param moduleCode 模块-nullable
     * @return 角色列表
     */
    @RequiredToken
    @PostMapping("/current/detail/list")
    public List<Role> listCurrentRoleDetail(@RequestParam(required = false) ModuleCode moduleCode) {
        // Only a token is required, so any logged-in user can read their own roles.
        String loginUserId = userLoginService.getRequireLoginUserId();
        // A null module means roles from all modules. The caller's own roles are not filtered by
        // manageability.
        List<Role> roleList = moduleCode == null
                ? userRoleService.listRoleByUserId(loginUserId)
                : userRoleService.listRoleByUserId(moduleCode, loginUserId);
        // Each role costs several extra queries, so response time grows with the number of roles
        // held.
        roleList.forEach(this::fillRoleDetail);
        return roleList;
    }

    /**
     * 角色详情
     *
     * @param id 角色 ID
     * @return 角色数据
     */
    @RequireCorePermission(ROLE_READ)
    @PostMapping("/detail")
    public Role detail(@RequestParam String id) {
        // The role is loaded before the manageability check, and the check uses the loaded role's
        // id.
        Role role = service.get(id);
        // Rejecting here stops details of an unmanageable role from being loaded or returned.
        requireManageableRole(role.getId());
        fillRoleDetail(role);
        return role;
    }

    /**
     * 创建角色
     *
     * @param bean 角色数据
     */
    @AOPLog
    @RequireCorePermission(ROLE_CREATE)
    @PostMapping("/create")
    public void create(@RequestBody Role bean) {
        // This controller makes no manageability check before delegating the change.
        service.create(bean);
    }

    /**
     * 修改角色
     *
     * @param bean 角色数据
     */
    @AOPLog
    @RequireCorePermission(ROLE_UPDATE)
    @PostMapping("/update")
    public void update(@RequestBody Role bean) {
        service.update(bean);
    }

    /**
     * 角色可授权权限列表
     *
     * @param roleId 角色 ID
     * @return 权限列表
     */
    @RequireCorePermission(ROLE_PERMISSION_READ)
    @PostMapping("/permission/grantable/list")
    public List<Permission> listGrantableRolePermission(@RequestParam String roleId) {
        // Checked before the service call, so an unmanageable id gets PERMISSION_ERROR instead of
        // a list.
        requireManageableRole(roleId);
        return service.listGrantableRolePermission(roleId);
    }

    /**
     * 角色所拥有的权限分配能力
     *
     * @param roleId 角色 ID
     * @return 权限分配能力
     */
    @RequireCorePermission(ROLE_PERMISSION_READ)
    @PostMapping("/delegation/list")
    public List<Permission> listDelegationPermission(@RequestParam String roleId) {
        // Same guard as the other role-scoped reads.
        requireManageableRole(roleId);
        return service.listDelegationPermissionByRoleId(roleId);
    }

    /**
     * 可分配权限列表
     *
     * @param roleId 角色 ID
     * @return 权限列表
     */
    @RequireCorePermission(ROLE_PERMISSION_READ)
    @PostMapping("/delegation/grantable/list")
    public List<Permission> listGrantableDelegationPermission(@RequestParam String roleId) {
        // Same guard as the other role-scoped reads.
        requireManageableRole(roleId);
        return service.listGrantableDelegationPermission(roleId);
    }

    /**
     * 修改角色权限分配能力
     *
     * @param role 角色数据
     */
    @AOPLog
    @RequireCorePermission({ROLE_PERMISSION_CREATE, ROLE_PERMISSION_DELETE})
    @PostMapping("/delegation/update")
    public void updateRoleDelegation(@RequestBody Role role) {
        // The role id comes from the body, and no manageability check is made in this controller.
        service.updateRoleDelegation(role);
    }

    /**
     * 角色可继承的父级角色列表
     *
     * @param roleId 角色 ID
     * @return 角色列表
     */
    @RequireCorePermission(ROLE_READ)
    @PostMapping("/parent/grantable/list")
    public List<Role> listGrantableParentRole(@RequestParam String roleId) {
        // Rejects unmanageable roles before the candidate parent list is built.
        requireManageableRole(roleId);
        return service.listGrantableParentRole(roleId);
    }

    /**
     * 修改角色父级
     *
     * @param role 角色数据
     */
    @AOPLog
    @RequireCorePermission(ROLE_UPDATE)
    @PostMapping("/parent/update")
    public void updateRoleParent(@RequestBody Role role) {
        // The role id and new parent come from the body, and are passed on unchanged.
        service.updateRoleParent(role);
    }

    /**
     * 删除角色
     *
     * @param id 角色 ID
     */
    @AOPLog
    @RequireCorePermission(ROLE_DELETE)
    @PostMapping("/delete")
    public void delete(@RequestParam String id) {
        // Passes the id through without a manageability check in this controller.
        service.delete(id);
    }

    /**
     * 已授权角色列表
     *
     * @param moduleCode 模块-nullable
     * @param userId 用户 ID
     * @return 角色列表
     */
    @RequireCorePermission(USER_ROLE_READ)
    @PostMapping("/authorized/list")
    public List<Role> listUserRole(@RequestParam(required = false) ModuleCode moduleCode, @RequestParam String userId) {
        // Built once and shared by both branches below.
        Set<String> manageableRoleIdSet = listManageableRoleId();
        // With a module, only that module's bindings are read. Either way, the caller sees only
        // roles that are bound to the user and also manageable by the caller.
        if (moduleCode != null) {
            return userRoleService.listRoleByUserId(moduleCode, userId).stream()
                    .filter(role -> manageableRoleIdSet.contains(role.getId()))
                    .toList();
        }
        return userRoleService.listRoleByUserId(userId).stream()
                .filter(role -> manageableRoleIdSet.contains(role.getId()))
                .toList();
    }


    /**
     * 授权用户角色
     *
     * @param req 创建角色绑定请求
     */
    @AOPLog
    @RequireCorePermission({USER_ROLE_CREATE, USER_ROLE_DELETE})
    @PostMapping("/authorized/create")
    public void authorizeUserRole(@RequestBody UserRoleAuthorizeRequest req) {
        // The annotation lists both USER_ROLE_CREATE and USER_ROLE_DELETE, since one request may
        // add and remove bindings.
        userRoleService.authorizeUserRole(req);
    }

    /**
     * 已授权权限列表
     *
     * @param userId 用户 ID
     * @return 权限列表
     */
    @RequireCorePermission(USER_ROLE_READ)
    @PostMapping("/authorized/permission")
    public List<Permission> listAuthorizedPermission(@RequestParam String userId) {
        // Limits the result to permissions reachable through roles the caller manages.
        Set<String> manageableRoleIdSet = listManageableRoleId();
        // For example, a user holds roles A and B, the caller manages only A, and A has a child C.
        // The ids become [A], and the expansion below gives A and C, whose bound permissions are
        // returned.
        List<String> roleIdList = userRoleService.listRoleByUserId(userId).stream()
                .filter(role -> manageableRoleIdSet.contains(role.getId()))
                .map(UUIDEntity::getId)
                .toList();
        // An empty id list returns an empty immutable list without calling the services.
        return roleIdList.isEmpty()
                ? List.of()
                : permissionService.listByRoleId(service.listAllRoleIdIncludingChildren(roleIdList));
    }

    /**
     * 填充角色详情数据
     *
     * @param role 角色数据
     */
    private void fillRoleDetail(Role role) {
        // permissionList holds the permissions bound to this role id by PermissionService.
        role.setPermissionList(permissionService.listByRoleId(role.getId()));
        // allPermissionList comes from RoleService instead, so it can differ from permissionList
        // above.
        role.setAllPermissionList(service.listPermissionByRoleId(role.getId()));
        // Direct children of this role, looked up by parent id.
        role.setChildRoleList(service.listChildByParentRoleId(role.getId()));
        // Roles without a parent leave parentRole unset rather than querying with a null id.
        if (role.getParentRoleId() != null) {
            role.setParentRole(service.get(role.getParentRoleId()));
        }
        // Five or six queries per role in all, depending on whether a parent is set.
        role.setDelegationPermissionList(service.listDelegationPermissionByRoleId(role.getId()));
    }

    /** 汇总所有模块下的可管理角色 ID */
    private Set<String> listManageableRoleId() {
        // Merges every module's manageable roles into one id set. Duplicate ids across modules
        // collapse, and an empty set makes every filter above return nothing.
        return Arrays.stream(ModuleCode.values())
                .flatMap(moduleCode -> service.listManageableRole(moduleCode).stream())
                .map(UUIDEntity::getId)
                .collect(Collectors.toSet());
    }

    /** 角色不可管理时抛出权限异常 */
    private void requireManageableRole(String roleId) {
        // Rebuilds the full set on every call. An id outside it, or a null id, causes
        // PERMISSION_ERROR.
        if (!listManageableRoleId().contains(roleId)) {
            throw new TimiException(TimiCode.PERMISSION_ERROR);
        }
    }

}
