/*
 * Expands role inheritance downward, one mapper query per level, and guards new inheritance edges
 * against cycles. listAllRoleIdIncludingChildren keeps a child only when isVisible accepts the
 * relation row for the given user. isDescendant walks every row with no visibility filter, and
 * checkNoCycle relies on it. Both walks keep a set of seen ids, so cyclic data ends the loop
 * instead of repeating it.
 */
package com.quameria.api.modules.user.service.implement;

import com.quameria.api.modules.user.bean.AuthOwnerType;
import com.quameria.api.modules.user.entity.Role;
import com.quameria.api.modules.user.entity.RolePermissionInherit;
import com.quameria.api.modules.user.mapper.RoleMapper;
import com.quameria.api.modules.user.mapper.RolePermissionInheritMapper;
import com.quameria.api.modules.user.service.ModuleResourceScopeResolver;
import com.quameria.api.modules.user.service.RoleHierarchyService;
import com.quameria.java.TimiJava;
import com.quameria.java.bean.timi.TimiCode;
import com.quameria.java.bean.timi.TimiException;
import com.quameria.spring.entity.UUIDEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Service;

/**
 * 角色继承层级服务实现
 */
@Service
@RequiredArgsConstructor
public class RoleHierarchyServiceImplement implements RoleHierarchyService {

    private final RolePermissionInheritMapper rolePermissionInheritMapper;
    private final RoleMapper roleMapper;
    /**
     * Resolvers are looked up on every visibility check. The provider allows zero or several
     * beans, and the first one in order that matches the parent role's module is used.
     */
    private final ObjectProvider<ModuleResourceScopeResolver> moduleResourceScopeResolverProvider;

    @Override
    public List<String> listAllRoleIdIncludingChildren(Collection<String> roleIdList) {
        // With a null user, a row whose owner is neither empty nor the parent's own module is
        // dropped, because isVisible needs a user id for those rows.
        return listAllRoleIdIncludingChildren(null, roleIdList);
    }

    @Override
    public List<String> listAllRoleIdIncludingChildren(String userId, Collection<String> roleIdList) {
        if (TimiJava.isEmpty(roleIdList)) {
            return List.of();
        }
        // The start ids are part of the result. The set also removes duplicates in the input, and
        // the returned list has no set order.
        Set<String> allRoleIdSet = new HashSet<>(roleIdList);
        List<String> currentLevelRoleIdList = new ArrayList<>(roleIdList);

        // 逐层向下展开，一次 SQL 查整层当前角色的直接子角色关系
        while (TimiJava.isNotEmpty(currentLevelRoleIdList)) {
            List<RolePermissionInherit> relationList = rolePermissionInheritMapper.selectByParentRoleIdList(currentLevelRoleIdList);
            List<String> parentAndChildRoleIdList = relationList.stream()
                    .flatMap(relation -> Stream.of(relation.getParentRoleId(), relation.getChildRoleId()))
                    .distinct()
                    .toList();
            // Parent roles are loaded so isVisible can read their module. A relation whose parent
            // row is missing passes only when its owner type is empty.
            Map<String, Role> roleMap = roleMapper.selectByIdList(parentAndChildRoleIdList).stream()
                    .collect(Collectors.toMap(UUIDEntity::getId, Function.identity()));
            List<String> childRoleIdList = relationList.stream()
                    .filter(relation -> isVisible(userId, relation, roleMap.get(relation.getParentRoleId())))
                    .map(RolePermissionInherit::getChildRoleId)
                    .toList();
            if (TimiJava.isEmpty(childRoleIdList)) {
                break;
            }
            // Ids already collected are dropped so that a cycle ends the walk. Example: with A→B,
            // B→C, C→A and a start of [A], the levels are [B] and then [C]; next comes [A], which
            // is already seen, so the result is A, B, C.
            List<String> newChildRoleIdList = childRoleIdList.stream()
                    .filter(id -> !allRoleIdSet.contains(id))
                    .toList();
            if (TimiJava.isEmpty(newChildRoleIdList)) {
                break;
            }
            allRoleIdSet.addAll(newChildRoleIdList);
            currentLevelRoleIdList = newChildRoleIdList;
        }
        return new ArrayList<>(allRoleIdSet);
    }

    @Override
    public void checkNoCycle(String parentRoleId, Collection<String> childRoleIdList) {
        if (TimiJava.isEmpty(childRoleIdList)) {
            return;
        }
        for (String childRoleId : childRoleIdList) {
            // Adding parent→child closes a loop when the child is the parent itself, or when the
            // parent is already reachable below the child. The first such child throws.
            if (parentRoleId.equals(childRoleId) || isDescendant(childRoleId, parentRoleId)) {
                throw new TimiException(TimiCode.PERMISSION_ERROR, "角色继承关系不能形成循环");
            }
        }
    }

    @Override
    public boolean isDescendant(String parentRoleId, String childRoleId) {
        // 按全部作用域的继承关系逐层展开，不按用户可见性过滤
        Set<String> visitedRoleIdSet = new HashSet<>(List.of(parentRoleId));
        List<String> currentLevelRoleIdList = List.of(parentRoleId);
        while (TimiJava.isNotEmpty(currentLevelRoleIdList)) {
            currentLevelRoleIdList = rolePermissionInheritMapper.selectByParentRoleIdList(currentLevelRoleIdList).stream()
                    .map(RolePermissionInherit::getChildRoleId)
                    .filter(visitedRoleIdSet::add)
                    .toList();
        }
        return visitedRoleIdSet.contains(childRoleId);
    }

    /**
     * Three rules are applied in order. An empty owner type is global. A MODULE owner equal to the
     * parent role's module name is accepted. Any other owner needs both a user id and a parent
     * role, and then the parent module's resolver decides; the result is false when no resolver
     * matches.
     */
    private boolean isVisible(String userId, RolePermissionInherit relation, Role parentRole) {
        // owner 为空视为全局作用域；owner 为父角色所属模块时同样有效
        if (relation.getOwnerType() == null) {
            return true;
        }
        if (relation.getOwnerType() == AuthOwnerType.MODULE
                && parentRole != null
                && Objects.equals(relation.getOwnerId(), parentRole.getModuleCode().name())) {
            return true;
        }
        // 其他 owner 交由父角色所属模块的解析器按用户校验
        if (TimiJava.isEmpty(userId) || parentRole == null) {
            return false;
        }
        ModuleResourceScopeResolver resolver = moduleResourceScopeResolverProvider.orderedStream()
                .filter(item -> parentRole.getModuleCode() == item.moduleCode())
                .findFirst()
                .orElse(null);
        return resolver != null && resolver.canUseOwnerScope(userId, relation.getOwnerType(), relation.getOwnerId());
    }

}
