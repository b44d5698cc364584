/*
 * Decides, for the GAO module, whether an operator may manage a user, manage a role or use an
 * owner scope. Holders of the core ADMIN role or the GAO GLOBAL_MANAGER role pass the user and
 * role checks outright. A GAO STORE_MANAGER is limited to users of the store linked to their own
 * account, to that store's scope, and to GAO module roles. Role membership comes from expanding
 * the user's assigned roles through the role hierarchy, children included, and every check reads
 * the roles from the database again.
 */
package com.quameria.api.modules.gao.service.implement;

import com.quameria.api.bean.CoreRoleCode;
import com.quameria.api.bean.ModuleCode;
import com.quameria.api.modules.gao.bean.GaoRoleCode;
import com.quameria.api.modules.gao.entity.GaoStore;
import com.quameria.api.modules.gao.service.GaoStoreService;
import com.quameria.api.modules.user.bean.AuthOwnerType;
import com.quameria.api.modules.user.entity.Role;
import com.quameria.api.modules.user.entity.UserRole;
import com.quameria.api.modules.user.mapper.RoleMapper;
import com.quameria.api.modules.user.mapper.UserRoleMapper;
import com.quameria.api.modules.user.service.ModuleResourceScopeResolver;
import com.quameria.api.modules.user.service.RoleHierarchyService;
import com.quameria.java.TimiJava;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * GAO 资源范围解析器
 * <p>
 * 超级管理员和总部经理可管理所有 GAO 用户与角色，门店经理只能管理本门店.
 */
@Service
@RequiredArgsConstructor
public class GaoResourceScopeResolver implements ModuleResourceScopeResolver {

    private final RoleMapper roleMapper;
    private final UserRoleMapper userRoleMapper;
    private final GaoStoreService gaoStoreService;
    private final RoleHierarchyService roleHierarchyService;

    @Override
    public ModuleCode moduleCode() {
        return ModuleCode.GAO;
    }

    @Override
    public boolean canManageUser(String operatorUserId, String targetUserId) {
        if (hasCoreRole(operatorUserId, CoreRoleCode.ADMIN)) {
            return true;
        }
        // 总部经理可管理所有GAO用户
        if (hasGaoRole(operatorUserId, GaoRoleCode.GLOBAL_MANAGER)) {
            return true;
        }
        // Anyone who holds none of the three roles is refused.
        if (!hasGaoRole(operatorUserId, GaoRoleCode.STORE_MANAGER)) {
            return false;
        }
        GaoStore operatorStore = gaoStoreService.getByUserId(operatorUserId);
        GaoStore targetStore = gaoStoreService.getByUserId(targetUserId);
        return operatorStore != null && targetStore != null && operatorStore.getId().equals(targetStore.getId());
    }

    @Override
    public boolean canManageRole(String operatorUserId, Role role) {
        if (hasCoreRole(operatorUserId, CoreRoleCode.ADMIN)) {
            return true;
        }
        // 总部经理可管理所有GAO角色
        if (hasGaoRole(operatorUserId, GaoRoleCode.GLOBAL_MANAGER)) {
            return true;
        }
        if (!hasGaoRole(operatorUserId, GaoRoleCode.STORE_MANAGER)) {
            return false;
        }
        // Only the STORE_MANAGER branch of canUseOwnerScope can succeed here, so a role owned by
        // the manager's own store qualifies. Otherwise only a GAO module role with owner type
        // MODULE and an owner id that is empty or "GAO" qualifies.
        if (canUseOwnerScope(operatorUserId, role.getOwnerType(), role.getOwnerId())) {
            return true;
        }
        // 允许门店经理管理 MODULE:GAO 角色
        return ModuleCode.GAO == role.getModuleCode()
                && role.getOwnerType() == AuthOwnerType.MODULE
                && (TimiJava.isEmpty(role.getOwnerId()) || ModuleCode.GAO.name().equals(role.getOwnerId()));
    }

    @Override
    public boolean canUseOwnerScope(String operatorUserId, AuthOwnerType ownerType, String ownerId) {
        if (hasCoreRole(operatorUserId, CoreRoleCode.ADMIN)) {
            return (ownerType == AuthOwnerType.MODULE && ModuleCode.GAO.name().equals(ownerId))
                    || ownerType == AuthOwnerType.STORE;
        }
        // 总部经理可使用 MODULE:GAO 作用域及所有门店作用域
        if (hasGaoRole(operatorUserId, GaoRoleCode.GLOBAL_MANAGER)) {
            return (ownerType == AuthOwnerType.MODULE && ModuleCode.GAO.name().equals(ownerId))
                    || ownerType == AuthOwnerType.STORE;
        }
        if (hasGaoRole(operatorUserId, GaoRoleCode.STORE_MANAGER) && ownerType == AuthOwnerType.STORE) {
            GaoStore store = gaoStoreService.getByUserId(operatorUserId);
            return store != null && store.getId().equals(ownerId);
        }
        return false;
    }

    /** 判断用户是否持有 GAO 指定角色 (包含子角色) */
    private boolean hasGaoRole(String userId, GaoRoleCode roleCode) {
        // An empty user id, or a user with no assigned roles, holds no role, so the check returns
        // false before the hierarchy is queried.
        if (TimiJava.isEmpty(userId)) {
            return false;
        }
        List<String> roleIdList = userRoleMapper.selectByUserIdList(List.of(userId)).stream()
                .map(UserRole::getRoleId)
                .toList();
        if (TimiJava.isEmpty(roleIdList)) {
            return false;
        }
        // A match needs both the GAO module and the code name, tested across every role returned
        // by the hierarchy expansion of the assigned ids.
        List<String> allRoleIdList = roleHierarchyService.listAllRoleIdIncludingChildren(roleIdList);
        return roleMapper.selectByIdList(allRoleIdList).stream()
                .anyMatch(role -> ModuleCode.GAO == role.getModuleCode() && roleCode.name().equals(role.getCode()));
    }

    /**
     * Same lookup as hasGaoRole, but it matches a CORE module role instead. Each call issues its
     * own queries, so one canManageRole call may read the user's roles several times.
     */
    private boolean hasCoreRole(String userId, CoreRoleCode roleCode) {
        if (TimiJava.isEmpty(userId)) {
            return false;
        }
        List<String> roleIdList = userRoleMapper.selectByUserIdList(List.of(userId)).stream()
                .map(UserRole::getRoleId)
                .toList();
        if (TimiJava.isEmpty(roleIdList)) {
            return false;
        }
        List<String> allRoleIdList = roleHierarchyService.listAllRoleIdIncludingChildren(roleIdList);
        return roleMapper.selectByIdList(allRoleIdList).stream()
                .anyMatch(role -> ModuleCode.CORE == role.getModuleCode() && roleCode.name().equals(role.getCode()));
    }
}
