/*
 * Authorization boundary checks for assigning roles to users, creating, updating and deleting
 * roles, granting and revoking role permissions, editing delegation sets, changing a role's
 * management parent and setting up permission inheritance. Each public check first requires a
 * CORE-module permission code that the operator holds through their roles, expanded by
 * RoleHierarchyService. System admins then usually pass early; other operators are limited to the
 * manageable or grantable roles and permissions that AuthorizationScopeService returns for a
 * module. Permission grants are bounded by the delegation set stored on the role's management
 * parent. Optional per-module ModuleResourceScopeResolver beans add user and owner boundaries, and
 * checks report refusal through TimiException rather than a return value.
 */
package com.quameria.api.modules.user.service.implement;

import com.quameria.api.bean.CorePermissionCode;
import com.quameria.api.bean.CoreRoleCode;
import com.quameria.api.bean.ModuleCode;
import com.quameria.api.modules.user.bean.AuthOwnerType;
import com.quameria.api.modules.user.entity.Permission;
import com.quameria.api.modules.user.entity.Role;
import com.quameria.api.modules.user.entity.UserRole;
import com.quameria.api.modules.user.mapper.PermissionMapper;
import com.quameria.api.modules.user.mapper.RoleMapper;
import com.quameria.api.modules.user.mapper.RolePermissionDelegationMapper;
import com.quameria.api.modules.user.mapper.RolePermissionMapper;
import com.quameria.api.modules.user.mapper.UserRoleMapper;
import com.quameria.api.modules.user.service.AuthorizationBoundaryService;
import com.quameria.api.modules.user.service.AuthorizationScopeService;
import com.quameria.api.modules.user.service.ModuleResourceScopeResolver;
import com.quameria.api.modules.user.service.RoleHierarchyService;
import com.quameria.java.TimiJava;
import com.quameria.java.bean.timi.TimiException;
import com.quameria.spring.entity.UUIDEntity;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/// 授权边界服务实现。
@Service
@RequiredArgsConstructor
public class AuthorizationBoundaryServiceImplement implements AuthorizationBoundaryService {

    private final RoleMapper roleMapper;
    private final UserRoleMapper userRoleMapper;
    private final PermissionMapper permissionMapper;
    private final RolePermissionMapper rolePermissionMapper;
    private final RolePermissionDelegationMapper rolePermissionDelegationMapper;
    private final AuthorizationScopeService authorizationScopeService;
    private final RoleHierarchyService roleHierarchyService;
    /**
     * getResolver takes the first entry whose moduleCode matches, so if two resolvers share a
     * module, list order decides which one applies.
     */
    private final List<ModuleResourceScopeResolver> moduleResourceScopeResolverList;

    @Override
    public void checkCanGrantRoles(String operatorUserId, String targetUserId, Collection<String> roleIdList) {
        // An empty role list returns before any permission check, so granting nothing needs no
        // USER_ROLE_CREATE.
        if (TimiJava.isEmpty(roleIdList)) {
            return;
        }
        checkCorePermission(operatorUserId, CorePermissionCode.USER_ROLE_CREATE);
        // The admin shortcut comes after checkCorePermission, so even a system admin must hold the
        // core permission code.
        if (authorizationScopeService.isSystemAdmin(operatorUserId)) {
            return;
        }
        List<Role> roleList = roleMapper.selectByIdList(roleIdList);
        // Without this check an id that matches no role would just be skipped by the loop, and the
        // grant would pass for the roles that were found.
        checkRoleIdListComplete(roleIdList, roleList);
        for (Role role : roleList) {
            // Both the target-user boundary and the grantable set are evaluated in each role's own
            // module, so a list spanning modules must pass in every module involved.
            checkCanManageUserInModule(operatorUserId, targetUserId, role.getModuleCode());
            checkGrantableRole(operatorUserId, role);
        }
    }

    @Override
    public void checkCanRevokeRoles(String operatorUserId, String targetUserId, Collection<String> roleIdList) {
        if (TimiJava.isEmpty(roleIdList)) {
            return;
        }
        checkCorePermission(operatorUserId, CorePermissionCode.USER_ROLE_DELETE);
        if (authorizationScopeService.isSystemAdmin(operatorUserId)) {
            return;
        }
        List<Role> roleList = roleMapper.selectByIdList(roleIdList);
        checkRoleIdListComplete(roleIdList, roleList);
        for (Role role : roleList) {
            checkCanManageUserInModule(operatorUserId, targetUserId, role.getModuleCode());
            // Revoking is judged against the manageable set, not the grantable set used when
            // granting.
            checkManageableRole(operatorUserId, role);
        }
    }

    @Override
    public void checkCanCreateRole(String operatorUserId, Role role) {
        checkCorePermission(operatorUserId, CorePermissionCode.ROLE_CREATE);
        if (authorizationScopeService.isSystemAdmin(operatorUserId)) {
            return;
        }
        // Owner scope is resolved through the role's module, so a non-admin must supply module
        // code and owner type before checkOwnerScope runs.
        TimiException.required(role.getModuleCode(), "not found role.moduleCode");
        TimiException.required(role.getOwnerType(), "not found role.ownerType");
        TimiException.requiredTrue(!Boolean.TRUE.equals(role.getBuiltin()), "不能创建内置角色");
        TimiException.requiredTrue(!Boolean.TRUE.equals(role.getProtectedRole()), "不能创建受保护角色");
        checkOwnerScope(operatorUserId, role.getModuleCode(), role.getOwnerType(), role.getOwnerId());
    }

    @Override
    public void checkCanUpdateRole(String operatorUserId, Role role) {
        checkCorePermission(operatorUserId, CorePermissionCode.ROLE_UPDATE);
        // The stored role is loaded before the admin shortcut, so an unknown id fails with "not
        // found role" even for admins.
        Role dbRole = roleMapper.selectById(role.getId());
        TimiException.required(dbRole, "not found role");
        if (authorizationScopeService.isSystemAdmin(operatorUserId)) {
            return;
        }
        // Manageability is judged on the stored role, so a module code in the request cannot move
        // the check into another module.
        checkManageableRole(operatorUserId, dbRole);
        TimiException.requiredTrue(!Boolean.TRUE.equals(role.getBuiltin()), "不能设置内置角色");
        TimiException.requiredTrue(!Boolean.TRUE.equals(role.getProtectedRole()), "不能设置受保护角色");
        // A null module code in the request means no change and is accepted; any non-null value
        // must equal the stored one.
        if (role.getModuleCode() != null) {
            TimiException.requiredTrue(role.getModuleCode() == dbRole.getModuleCode(), "不能修改角色模块");
        }
        if (role.getOwnerType() != null) {
            // The owner check pairs the stored module with the requested owner type and id.
            checkOwnerScope(operatorUserId, dbRole.getModuleCode(), role.getOwnerType(), role.getOwnerId());
        }
    }

    @Override
    public void checkCanDeleteRole(String operatorUserId, String roleId) {
        checkCorePermission(operatorUserId, CorePermissionCode.ROLE_DELETE);
        Role role = roleMapper.selectById(roleId);
        TimiException.required(role, "not found role");
        if (authorizationScopeService.isSystemAdmin(operatorUserId)) {
            return;
        }
        checkManageableRole(operatorUserId, role);
        TimiException.requiredTrue(!Boolean.TRUE.equals(role.getBuiltin()), "不能删除内置角色");
        TimiException.requiredTrue(!Boolean.TRUE.equals(role.getProtectedRole()), "不能删除受保护角色");
    }

    @Override
    public void checkCanGrantPermissions(String operatorUserId, String roleId, Collection<String> permissionIdList) {
        if (TimiJava.isEmpty(permissionIdList)) {
            return;
        }
        checkCorePermission(operatorUserId, CorePermissionCode.ROLE_PERMISSION_CREATE);
        Role role = roleMapper.selectById(roleId);
        TimiException.required(role, "not found role");
        boolean systemAdmin = authorizationScopeService.isSystemAdmin(operatorUserId);
        if (!systemAdmin) {
            checkManageableRole(operatorUserId, role);
        }
        List<Permission> permissionList = permissionMapper.selectByIdList(permissionIdList.stream().toList());
        checkPermissionIdListComplete(permissionIdList, permissionList);
        // Example: the parent delegates {p1,p2,p3} and the operator may grant {p2,p3,p4}, so the
        // set is {p2,p3}, and a request for p1 fails with the boundary message.
        Set<String> grantablePermissionIdSet = listRoleDirectGrantablePermissionId(operatorUserId, role);
        for (Permission permission : permissionList) {
            TimiException.requiredTrue(grantablePermissionIdSet.contains(permission.getId()),
                    "权限不在上级下放边界内：%s".formatted(permission.getCode()));
        }
    }

    @Override
    public void checkCanRevokePermissions(String operatorUserId, String roleId, Collection<String> permissionIdList) {
        if (TimiJava.isEmpty(permissionIdList)) {
            return;
        }
        checkCorePermission(operatorUserId, CorePermissionCode.ROLE_PERMISSION_DELETE);
        Role role = roleMapper.selectById(roleId);
        TimiException.required(role, "not found role");
        // Revoking checks only role manageability; the delegation boundary that applies to grants
        // is not consulted.
        if (authorizationScopeService.isSystemAdmin(operatorUserId)) {
            return;
        }
        checkManageableRole(operatorUserId, role);
    }

    @Override
    public void checkCanUpdateRoleDelegation(String operatorUserId, String roleId, Collection<String> permissionIdList) {
        // Delegation edits reuse ROLE_PERMISSION_CREATE, and manageability is checked before the
        // empty-list return, so clearing a delegation set still requires managing the role.
        checkCorePermission(operatorUserId, CorePermissionCode.ROLE_PERMISSION_CREATE);
        Role role = roleMapper.selectById(roleId);
        TimiException.required(role, "not found role");
        boolean systemAdmin = authorizationScopeService.isSystemAdmin(operatorUserId);
        if (!systemAdmin) {
            checkManageableRole(operatorUserId, role);
        }
        if (TimiJava.isEmpty(permissionIdList)) {
            return;
        }
        List<Permission> permissionList = permissionMapper.selectByIdList(permissionIdList.stream().toList());
        checkPermissionIdListComplete(permissionIdList, permissionList);
        boolean hasParentRole = TimiJava.isNotEmpty(role.getParentRoleId());
        // This set is read from the stored parent and is empty when the role has no parent.
        Set<String> parentDelegationPermissionIdSet = listParentDelegationPermissionId(roleId);
        // Only core SYSTEM and ADMIN roles may lack a management parent; any other role without
        // one is rejected here.
        if (!isCoreDelegationRoot(role)) {
            TimiException.requiredTrue(hasParentRole, "目标角色缺少管理父级");
        }
        Set<String> operatorGrantablePermissionIdSet = listGrantablePermissionId(operatorUserId, permissionList);
        for (Permission permission : permissionList) {
            // A delegated permission must belong to the role's module, unless the role is a core
            // root or the permission itself is a CORE permission.
            TimiException.requiredTrue(role.getModuleCode() == permission.getModuleCode()
                    || isCoreDelegationRoot(role)
                    || isCoreAuthorizationPermission(permission), "不能配置其他模块转授权限");
            // A parentless core root has no parent bound, so an admin editing such a role is
            // limited only by the module rule.
            if (hasParentRole) {
                TimiException.requiredTrue(parentDelegationPermissionIdSet.contains(permission.getId()),
                        "转授权限超过上级边界：%s".formatted(permission.getCode()));
            }
            if (!systemAdmin) {
                TimiException.requiredTrue(operatorGrantablePermissionIdSet.contains(permission.getId()),
                        "权限不在可转授范围内：%s".formatted(permission.getCode()));
            }
        }
    }

    @Override
    public void checkCanUpdateRoleParent(String operatorUserId, String roleId, String parentRoleId) {
        checkCorePermission(operatorUserId, CorePermissionCode.ROLE_UPDATE);
        Role targetRole = roleMapper.selectById(roleId);
        TimiException.required(targetRole, "not found role");
        boolean systemAdmin = authorizationScopeService.isSystemAdmin(operatorUserId);
        if (!systemAdmin) {
            checkManageableRole(operatorUserId, targetRole);
        }
        // A blank parent clears the management parent, which only core root roles may do.
        if (TimiJava.isEmpty(parentRoleId)) {
            TimiException.requiredTrue(isCoreDelegationRoot(targetRole), "非根角色必须设置管理父级");
            return;
        }
        Role parentRole = roleMapper.selectById(parentRoleId);
        TimiException.required(parentRole, "not found parent role");
        TimiException.requiredTrue(!roleId.equals(parentRoleId), "管理父级不能指向自身");
        // The walk starts at the target role and searches downwards. Example: with A parent of B
        // and B parent of C, making C the parent of A is rejected because C is found under A.
        TimiException.requiredTrue(!isManagementDescendant(roleId, parentRoleId), "管理父级不能指向自己的下级");
        // A parent that is one of the operator's own roles, directly or through the hierarchy, is
        // accepted without also being manageable.
        if (!systemAdmin && !isOperatorRole(operatorUserId, parentRole)) {
            checkManageableRole(operatorUserId, parentRole);
        }
    }

    @Override
    public void checkCanUpdateRolePermissionInherits(String operatorUserId, String parentRoleId, Collection<String> childRoleIdList) {
        if (TimiJava.isEmpty(childRoleIdList)) {
            return;
        }
        checkCorePermission(operatorUserId, CorePermissionCode.ROLE_PERMISSION_INHERIT_CREATE);
        Role parentRole = roleMapper.selectById(parentRoleId);
        TimiException.required(parentRole, "not found parent role");
        // The cycle check runs before the admin shortcut, so admins are held to it as well.
        roleHierarchyService.checkNoCycle(parentRoleId, childRoleIdList);
        if (authorizationScopeService.isSystemAdmin(operatorUserId)) {
            return;
        }
        if (!isOperatorRole(operatorUserId, parentRole)) {
            checkManageableRole(operatorUserId, parentRole);
        }
        List<Role> childRoleList = roleMapper.selectByIdList(childRoleIdList);
        checkRoleIdListComplete(childRoleIdList, childRoleList);
        for (Role childRole : childRoleList) {
            // Inheritance is limited to roles in the parent's module, and each child must also be
            // manageable by the operator.
            TimiException.requiredTrue(parentRole.getModuleCode() == childRole.getModuleCode(),
                    "不能继承其他模块角色");
            checkManageableRole(operatorUserId, childRole);
        }
    }

    /// 校验目标角色是否可被当前操作者授权。
    private void checkGrantableRole(String operatorUserId, Role role) {
        // The grantable set is fetched again on every call, so granting several roles queries it
        // once per role.
        Set<String> grantableRoleIdSet = authorizationScopeService.listGrantableRole(operatorUserId, role.getModuleCode()).stream()
                .map(UUIDEntity::getId)
                .collect(Collectors.toSet());
        TimiException.requiredTrue(grantableRoleIdSet.contains(role.getId()),
                "角色不在可授权范围内：%s".formatted(role.getCode()));
    }

    /// 校验目标角色是否可被当前操作者管理。
    private void checkManageableRole(String operatorUserId, Role role) {
        Set<String> manageableRoleIdSet = authorizationScopeService.listManageableRole(operatorUserId, role.getModuleCode()).stream()
                .map(UUIDEntity::getId)
                .collect(Collectors.toSet());
        TimiException.requiredTrue(manageableRoleIdSet.contains(role.getId()),
                "角色不在可管理范围内：%s".formatted(role.getCode()));
    }

    private Set<String> listRoleAllPermissionId(String operatorUserId, String roleId) {
        List<String> allRoleIdList = roleHierarchyService.listAllRoleIdIncludingChildren(operatorUserId, List.of(roleId));
        return rolePermissionMapper.selectPermissionByRoleIdList(allRoleIdList).stream()
                .map(UUIDEntity::getId)
                .collect(Collectors.toSet());
    }

    /**
     * Only one scope query is made per distinct module among the permissions, and their ids are
     * merged; an empty list returns an empty set with no queries.
     */
    private Set<String> listGrantablePermissionId(String operatorUserId, List<Permission> permissionList) {
        if (TimiJava.isEmpty(permissionList)) {
            return Set.of();
        }
        return permissionList.stream()
                .map(Permission::getModuleCode)
                .distinct()
                .flatMap(moduleCode -> authorizationScopeService.listGrantablePermission(operatorUserId, moduleCode).stream())
                .map(UUIDEntity::getId)
                .collect(Collectors.toSet());
    }

    /**
     * Three cases: an admin on a parentless core root gets every permission; an admin on any other
     * role gets the parent's delegation set; a non-admin gets that set narrowed to what they may
     * grant in each permission's module.
     */
    private Set<String> listRoleDirectGrantablePermissionId(String operatorUserId, Role role) {
        boolean systemAdmin = authorizationScopeService.isSystemAdmin(operatorUserId);
        if (systemAdmin && isCoreDelegationRoot(role) && TimiJava.isEmpty(role.getParentRoleId())) {
            return permissionMapper.selectAll().stream()
                    .map(UUIDEntity::getId)
                    .collect(Collectors.toSet());
        }
        // Outside the admin root case, a role without a management parent has no boundary to read,
        // so the grant is refused.
        TimiException.requiredTrue(TimiJava.isNotEmpty(role.getParentRoleId()), "目标角色缺少管理父级");
        Set<String> parentDelegationPermissionIdSet = listParentDelegationPermissionId(role.getId());
        if (systemAdmin) {
            return parentDelegationPermissionIdSet;
        }
        // An empty delegation set skips the mapper call, and the final intersection is then empty.
        List<Permission> parentDelegationPermissionList = TimiJava.isEmpty(parentDelegationPermissionIdSet)
                ? List.of()
                : permissionMapper.selectByIdList(parentDelegationPermissionIdSet.stream().toList());
        Set<String> operatorGrantablePermissionIdSet = listGrantablePermissionId(operatorUserId, parentDelegationPermissionList);
        return parentDelegationPermissionIdSet.stream()
                .filter(operatorGrantablePermissionIdSet::contains)
                .collect(Collectors.toSet());
    }

    /**
     * Delegation sets are stored on each role and read by its children. A missing role or one with
     * no parent gives an empty set.
     */
    private Set<String> listParentDelegationPermissionId(String roleId) {
        Role role = roleMapper.selectById(roleId);
        if (role == null || TimiJava.isEmpty(role.getParentRoleId())) {
            return Set.of();
        }
        return rolePermissionDelegationMapper.selectPermissionByRoleIdList(List.of(role.getParentRoleId())).stream()
                .map(UUIDEntity::getId)
                .collect(Collectors.toSet());
    }

    /**
     * True when the role is one the operator holds or one reached from those roles through
     * listAllRoleIdIncludingChildren; an operator with no roles gets false without the hierarchy
     * query.
     */
    private boolean isOperatorRole(String operatorUserId, Role role) {
        List<String> roleIdList = userRoleMapper.selectByUserIdList(List.of(operatorUserId)).stream()
                .map(UserRole::getRoleId)
                .toList();
        if (TimiJava.isEmpty(roleIdList)) {
            return false;
        }
        return roleHierarchyService.listAllRoleIdIncludingChildren(operatorUserId, roleIdList).contains(role.getId());
    }

    /**
     * Null-safe: a null role is never a root.
     */
    private boolean isCoreDelegationRoot(Role role) {
        return role != null
                && ModuleCode.CORE == role.getModuleCode()
                && (CoreRoleCode.SYSTEM.name().equals(role.getCode())
                || CoreRoleCode.ADMIN.name().equals(role.getCode()));
    }

    /**
     * A recursive depth-first search over selectByParentRoleId that returns true as soon as
     * childRoleId appears at any depth below parentRoleId.
     */
    private boolean isManagementDescendant(String parentRoleId, String childRoleId) {
        List<Role> childRoleList = roleMapper.selectByParentRoleId(parentRoleId);
        for (Role childRole : childRoleList) {
            if (childRoleId.equals(childRole.getId()) || isManagementDescendant(childRole.getId(), childRoleId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Any permission in the CORE module counts, which is what lets core roles carry authorization
     * permissions across modules.
     */
    private boolean isCoreAuthorizationPermission(Permission permission) {
        return permission != null && ModuleCode.CORE == permission.getModuleCode();
    }

    /// 校验目标用户保护边界。未注册解析器时视为当前模块无保护边界。
    private void checkCanManageUserInModule(String operatorUserId, String targetUserId, ModuleCode moduleCode) {
        // With no resolver for the module, every target user passes.
        ModuleResourceScopeResolver resolver = getResolver(moduleCode);
        TimiException.requiredTrue(resolver == null || resolver.canManageUser(operatorUserId, targetUserId), "目标用户不在可管理范围内");
    }

    /// 校验 owner 保护边界。未注册解析器时视为当前模块无 owner 边界。
    private void checkOwnerScope(String operatorUserId, ModuleCode moduleCode, AuthOwnerType ownerType, String ownerId) {
        // Same rule as the user boundary: with no resolver, any owner type and owner id pass.
        ModuleResourceScopeResolver resolver = getResolver(moduleCode);
        TimiException.requiredTrue(resolver == null || resolver.canUseOwnerScope(operatorUserId, ownerType, ownerId),
                "归属范围不在可管理范围内");
    }

    /**
     * Core permissions are always matched in the CORE module by the enum's getValue code.
     */
    private void checkCorePermission(String operatorUserId, CorePermissionCode permissionCode) {
        TimiException.requiredTrue(hasPermission(operatorUserId, ModuleCode.CORE, permissionCode.getValue()),
                "权限不足：%s".formatted(permissionCode.getValue()));
    }

    /**
     * A permission counts only when both its module and its code match; a user with no roles
     * returns false before the hierarchy is queried.
     */
    private boolean hasPermission(String userId, ModuleCode moduleCode, String permissionCode) {
        List<String> roleIdList = userRoleMapper.selectByUserIdList(List.of(userId)).stream()
                .map(UserRole::getRoleId)
                .toList();
        if (TimiJava.isEmpty(roleIdList)) {
            return false;
        }
        List<String> allRoleIdList = roleHierarchyService.listAllRoleIdIncludingChildren(userId, roleIdList);
        return rolePermissionMapper.selectPermissionByRoleIdList(allRoleIdList).stream()
                .anyMatch(permission -> moduleCode == permission.getModuleCode()
                        && permissionCode.equals(permission.getCode()));
    }

    /**
     * Yields null when no resolver is registered, which callers treat as no boundary.
     */
    private ModuleResourceScopeResolver getResolver(ModuleCode moduleCode) {
        return moduleResourceScopeResolverList.stream()
                .filter(resolver -> moduleCode == resolver.moduleCode())
                .findFirst()
                .orElse(null);
    }

    /**
     * Duplicate ids collapse in the HashSet, and extra found roles don't matter. Example: ids [r1,
     * r1, r2] with roles {r1, r2} pass, but [r1, r3] fails if r3 was not found.
     */
    private void checkRoleIdListComplete(Collection<String> idList, List<Role> roleList) {
        Set<String> foundIdSet = roleList.stream().map(UUIDEntity::getId).collect(Collectors.toSet());
        Set<String> idSet = new HashSet<>(idList);
        TimiException.requiredTrue(foundIdSet.containsAll(idSet), "存在无效角色 ID");
    }

    /**
     * Same completeness rule for permissions: every distinct requested id must be among those the
     * mapper returned.
     */
    private void checkPermissionIdListComplete(Collection<String> idList, List<Permission> permissionList) {
        Set<String> foundIdSet = permissionList.stream().map(UUIDEntity::getId).collect(Collectors.toSet());
        Set<String> idSet = new HashSet<>(idList);
        TimiException.requiredTrue(foundIdSet.containsAll(idSet), "存在无效权限 ID");
    }
}
