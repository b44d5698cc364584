/*
 * Reads role inheritance rows by parent id and expands them into all descendant role ids, breadth
 * first, with one query for each role in the current level.
 */
package com.quameria.api.modules.user.service.implement;

import com.quameria.api.modules.user.entity.RolePermissionInherit;
import com.quameria.api.modules.user.mapper.RolePermissionInheritMapper;
import com.quameria.api.modules.user.service.RolePermissionInheritService;
import com.quameria.java.TimiJava;
import com.quameria.spring.mapper.BaseMapper;
import com.quameria.spring.service.AbstractEntityService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * 角色继承关系服务实现
 */
@Service
@RequiredArgsConstructor
public class RolePermissionInheritServiceImplement extends AbstractEntityService<RolePermissionInherit, String>
        implements RolePermissionInheritService {

    private final RolePermissionInheritMapper mapper;

    /**
     * Hands this mapper to AbstractEntityService for its shared entity operations.
     */
    protected BaseMapper<RolePermissionInherit, String> mapper() {
        return mapper;
    }

    @Override
    public List<RolePermissionInherit> listByParentRoleId(String parentRoleId) {
        // A blank parent id returns an empty list without running a query.
        if (TimiJava.isEmpty(parentRoleId)) {
            return List.of();
        }
        RolePermissionInherit example = new RolePermissionInherit();
        example.setParentRoleId(parentRoleId);
        return mapper.selectAllByExample(example);
    }

    @Override
    public List<String> listChildRoleIdByParentRoleId(String parentRoleId) {
        return listByParentRoleId(parentRoleId).stream()
                .map(RolePermissionInherit::getChildRoleId)
                .distinct()
                .toList();
    }

    @Override
    public List<String> listAllChildRoleIdByParentRoleIdList(List<String> parentRoleIdList) {
        if (TimiJava.isEmpty(parentRoleIdList)) {
            return List.of();
        }
        // 继承关系可能形成图结构，用 result 记录已展开的角色，防止环形数据导致继承展开无法停止
        Set<String> result = new HashSet<>();
        List<String> currentRoleIdList = new ArrayList<>(parentRoleIdList);
        while (TimiJava.isNotEmpty(currentRoleIdList)) {
            // Children already collected are dropped before distinct, so only new ids form the
            // next level.
            List<String> childRoleIdList = currentRoleIdList.stream()
                    .flatMap(roleId -> listChildRoleIdByParentRoleId(roleId).stream())
                    .filter(childRoleId -> !result.contains(childRoleId))
                    .distinct()
                    .toList();
            if (TimiJava.isEmpty(childRoleIdList)) {
                break;
            }
            result.addAll(childRoleIdList);
            currentRoleIdList = childRoleIdList;
        }
        // Start ids appear in the result only if a cycle reaches them. Example: with A→B, B→A and
        // a start of [A], level one adds B and level two adds A. Level three finds only B, which
        // is already present, so the walk stops with {B, A}.
        return new ArrayList<>(result);
    }
}
