/*
 * Decides which roles and permissions of one module an operator may manage or assign. Each public
 * query first checks whether the operator is a system administrator, meaning a role in the CORE
 * module with the SYSTEM code appears among the operator's roles as expanded by the role hierarchy
 * service; if so, the module's full list comes back unfiltered. Otherwise, manageable roles are
 * the descendants of the operator's directly held roles in the parent-role tree, minus protected
 * roles and any that the module's resolver rejects. A manageable role is also grantable only if
 * every permission of it and its sub-roles lies in the operator's delegable set. Grantable
 * permissions are the unprotected ones that the operator's own roles may delegate in that module.
 */
package com.quameria.api.modules.user.service.implement;

import com.quameria.api.bean.CoreRoleCode;
import com.quameria.api.bean.ModuleCode;
import com.quameria.api.modules.user.entity.Permission;
import com.quameria.api.modules.user.entity.Role;
import com.quameria.api.modules.user.entity.UserRole;
import com.quameria.api.modules.user.mapper.PermissionMapper;
import com.quameria.api.modules.user.mapper.RoleMapper;
import com.quameria.api.modules.user.mapper.RolePermissionDelegationMapper;
import com.quameria.api.modules.user.mapper.RolePermissionMapper;
import com.quameria.api.modules.user.mapper.UserRoleMapper;
import com.quameria.api.modules.user.service.AuthorizationScopeService;
import com.quameria.api.modules.user.service.ModuleResourceScopeResolver;
import com.quameria.api.modules.user.service.RoleHierarchyService;
import com.quameria.java.TimiJava;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * 角色授权范围服务实现
 */
@Service
@RequiredArgsConstructor
public class AuthorizationScopeServiceImplement implements AuthorizationScopeService {

    private final RoleMapper roleMapper;

    private final UserRoleMapper userRoleMapper;

    private final PermissionMapper permissionMapper;

    private final RolePermissionMapper rolePermissionMapper;

    private final RolePermissionDelegationMapper rolePermissionDelegationMapper;

    private final RoleHierarchyService roleHierarchyService;

    /**
     * Injected resolvers, one of which may add a per-module manage check; getResolver takes the
     * first whose moduleCode matches, and a module with none gets no extra filter.
     */
    private final List<ModuleResourceScopeResolver> moduleResourceScopeResolverList;

    /**
     * 查询操作人可指定的角色范围
     *
     * <p>系统管理员可指定本模块所有角色；普通用户只可指定可管理的角色，且目标角色及其子角色的权限不能超出操作人可授权权限
     *
     * @param operatorUserId 操作用户 ID
     * @param moduleCode     模块编码
     * @return 可指定角色
     */
    @Override
    public List<Role> listGrantableRole(String operatorUserId, ModuleCode moduleCode) {
        // For an administrator this is already every role of the module, so it is returned as is.
        List<Role> roleList = listManageableRole(operatorUserId, moduleCode);
        if (isSystemAdmin(operatorUserId)) {
            return roleList;
        }
        // Uses the overload without a module filter, so a permission carried by a sub-role in
        // another module must still be delegable. Example: the operator may delegate {p1, p2}, and
        // role R holds p1 while its sub-role S holds p3; R's full set {p1, p3} is not contained,
        // so R is dropped. A role with no permissions passes, because containsAll on an empty set
        // is true.
        Set<String> operatorDelegationPermissionIdSet = listOperatorDelegationPermissionId(operatorUserId);
        // Runs one hierarchy lookup and one permission query per candidate role.
        return roleList.stream()
                .filter(role -> operatorDelegationPermissionIdSet
                        .containsAll(listRoleAllPermissionId(operatorUserId, role.getId())))
                .toList();
    }

    /**
     * 查询操作人可指定的权限范围
     *
     * <p>系统管理员可指定本模块全部权限；普通用户只可指定已获得可授权权限且未声明受保护的权限
     *
     * @param operatorUserId 操作用户 ID
     * @param moduleCode     模块编码
     * @return 可指定权限
     */
    @Override
    public List<Permission> listGrantablePermission(String operatorUserId, ModuleCode moduleCode) {
        List<Permission> permissionList = permissionMapper.selectByModuleCode(moduleCode);
        if (isSystemAdmin(operatorUserId)) {
            return permissionList;
        }
        // Only permissions of this module are kept, so a protected permission is excluded even
        // when one of the operator's roles may delegate it.
        Set<String> delegationPermissionIdSet = listOperatorDelegationPermissionId(operatorUserId, moduleCode);
        return permissionList.stream()
                .filter(permission -> !Boolean.TRUE.equals(permission.getProtectedPermission()))
                .filter(permission -> delegationPermissionIdSet.contains(permission.getId()))
                .toList();
    }

    /**
     * 筛选操作人可管理的角色
     *
     * <p>根据操作人角色树解析后代角色
     *
     * @param operatorUserId 操作用户 ID
     * @param moduleCode     模块编码
     * @return 可管理角色
     */
    @Override
    public List<Role> listManageableRole(String operatorUserId, ModuleCode moduleCode) {
        List<Role> roleList = roleMapper.selectByModuleCode(moduleCode);
        if (isSystemAdmin(operatorUserId)) {
            return roleList;
        }
        // Holds only children found in the tree, so a role the operator holds is not manageable
        // unless it is also a descendant of another held role.
        Set<String> manageableRoleIdSet = listManagementDescendantRoleId(operatorUserId);
        // May be null when no resolver serves this module; the last filter then lets every role
        // through.
        ModuleResourceScopeResolver resolver = getResolver(moduleCode);
        return roleList.stream()
                .filter(role -> manageableRoleIdSet.contains(role.getId()))
                .filter(role -> !Boolean.TRUE.equals(role.getProtectedRole()))
                .filter(role -> resolver == null || resolver.canManageRole(operatorUserId, role))
                .toList();
    }

    /**
     * 判断系统范围内操作人是否为系统管理员
     *
     * @param operatorUserId 操作用户 ID
     * @return 系统管理员返回 {@code true}
     */
    @Override
    public boolean isSystemAdmin(String operatorUserId) {
        // The check runs over the hierarchy-expanded role list, not just the roles stored for the
        // user, and any module's SYSTEM code other than CORE's does not count.
        return listAllOperatorRole(operatorUserId).stream()
                .anyMatch(role -> ModuleCode.CORE == role.getModuleCode()
                        && CoreRoleCode.SYSTEM.name().equals(role.getCode()));
    }

    /**
     * 查询操作人角色在管理树中的后代角色 ID
     *
     * @param operatorUserId 操作用户 ID
     * @return 后代角色 ID
     */
    private Set<String> listManagementDescendantRoleId(String operatorUserId) {
        // With no directly held roles, the tree is never loaded and nothing is manageable.
        List<String> operatorRoleIdList = listOperatorRoleId(operatorUserId);
        if (TimiJava.isEmpty(operatorRoleIdList)) {
            return Set.of();
        }
        // Loads every role of all modules and indexes them by parent ID; roles without a parent
        // cannot be reached as children.
        Map<String, List<Role>> childRoleMap = roleMapper.selectAll().stream()
                .filter(role -> TimiJava.isNotEmpty(role.getParentRoleId()))
                .collect(Collectors.groupingBy(Role::getParentRoleId));
        Set<String> result = new HashSet<>();
        // Breadth-first walk from the operator's roles. Example: with A→B and B→C and the operator
        // holding A, the first pass adds B and the second adds C, giving {B, C}.
        ArrayDeque<String> queue = new ArrayDeque<>(operatorRoleIdList);
        while (!queue.isEmpty()) {
            String roleId = queue.removeFirst();
            for (Role childRole : childRoleMap.getOrDefault(roleId, List.of())) {
                // add returns false for an ID already found, so it is not queued again; this ends
                // the walk on cyclic parent links and visits shared descendants once.
                if (result.add(childRole.getId())) {
                    queue.addLast(childRole.getId());
                }
            }
        }
        return result;
    }

    /**
     * 查询操作人全部角色，包含自身和子角色
     *
     * @param operatorUserId 操作用户 ID
     * @return 操作用户角色
     */
    private List<Role> listAllOperatorRole(String operatorUserId) {
        List<String> allRoleIdList = listAllOperatorRoleId(operatorUserId);
        if (TimiJava.isEmpty(allRoleIdList)) {
            return List.of();
        }
        Map<String, Role> roleMap = roleMapper.selectByIdList(allRoleIdList).stream()
                .collect(Collectors.toMap(Role::getId, Function.identity()));
        // Keeps the order of the hierarchy's ID list and drops IDs whose row the mapper did not
        // return.
        return allRoleIdList.stream()
                .map(roleMap::get)
                .filter(Objects::nonNull)
                .toList();
    }

    /**
     * 查询操作人全部角色 ID
     *
     * @param operatorUserId 操作用户 ID
     * @return 角色 ID
     */
    private List<String> listAllOperatorRoleId(String operatorUserId) {
        List<String> roleIdList = listOperatorRoleId(operatorUserId);
        if (TimiJava.isEmpty(roleIdList)) {
            return List.of();
        }
        return roleHierarchyService.listAllRoleIdIncludingChildren(operatorUserId, roleIdList);
    }

    /**
     * 查询操作人自身角色 ID
     *
     * @param operatorUserId 操作用户 ID
     * @return 角色 ID
     */
    private List<String> listOperatorRoleId(String operatorUserId) {
        // A null or empty user ID yields no roles, so every non-administrator query downstream
        // returns an empty result.
        if (TimiJava.isEmpty(operatorUserId)) {
            return List.of();
        }
        return userRoleMapper.selectByUserIdList(List.of(operatorUserId)).stream()
                .map(UserRole::getRoleId)
                .toList();
    }

    /**
     * 查询操作人某模块可授权的权限 ID
     *
     * @param operatorUserId 操作用户 ID
     * @param moduleCode     模块编码
     * @return 权限 ID
     */
    private Set<String> listOperatorDelegationPermissionId(String operatorUserId, ModuleCode moduleCode) {
        List<String> roleIdList = listOperatorRoleId(operatorUserId);
        if (TimiJava.isEmpty(roleIdList)) {
            return Set.of();
        }
        // Reads the delegation table, not the assignment table; a permission whose module code
        // differs, or is null, is dropped.
        return rolePermissionDelegationMapper.selectPermissionByRoleIdList(roleIdList).stream()
                .filter(permission -> moduleCode == permission.getModuleCode())
                .map(Permission::getId)
                .collect(Collectors.toCollection(HashSet::new));
    }

    /**
     * 查询操作人全部可授权权限 ID
     *
     * @param operatorUserId 操作用户 ID
     * @return 权限 ID
     */
    private Set<String> listOperatorDelegationPermissionId(String operatorUserId) {
        List<String> roleIdList = listOperatorRoleId(operatorUserId);
        if (TimiJava.isEmpty(roleIdList)) {
            return Set.of();
        }
        return rolePermissionDelegationMapper.selectPermissionByRoleIdList(roleIdList).stream()
                .map(Permission::getId)
                .collect(Collectors.toCollection(HashSet::new));
    }

    /**
     * 查询目标角色包含子角色的权限 ID
     *
     * @param operatorUserId 操作用户 ID
     * @param roleId         角色 ID
     * @return 权限 ID
     */
    private Set<String> listRoleAllPermissionId(String operatorUserId, String roleId) {
        // Expands the single target role through the hierarchy service on behalf of the operator.
        List<String> allRoleIdList = roleHierarchyService.listAllRoleIdIncludingChildren(
                operatorUserId, List.of(roleId));
        if (TimiJava.isEmpty(allRoleIdList)) {
            return Set.of();
        }
        // Reads assigned permissions (the role-permission table), which are then compared against
        // the operator's delegable set.
        return rolePermissionMapper.selectPermissionByRoleIdList(allRoleIdList).stream()
                .map(Permission::getId)
                .collect(Collectors.toSet());
    }

    /**
     * 查找模块角色解析器
     *
     * @param moduleCode 模块编码
     * @return 角色解析器
     */
    private ModuleResourceScopeResolver getResolver(ModuleCode moduleCode) {
        return moduleResourceScopeResolverList.stream()
                .filter(resolver -> moduleCode == resolver.moduleCode())
                .findFirst()
                .orElse(null);
    }
}
