/*
 * Checks whether the logged-in user holds role keys written as MODULE:CODE. Each has and check
 * call reloads the user's role codes for the required login user ID, and the check methods throw
 * TimiException with PERMISSION_ERROR, listing the keys that were asked for.
 */
package com.quameria.api.modules.user.service.implement;

import com.quameria.api.bean.ModuleCode;
import com.quameria.api.modules.user.service.RoleChecker;
import com.quameria.api.modules.user.service.UserLoginService;
import com.quameria.api.modules.user.service.UserRoleService;
import com.quameria.java.bean.timi.TimiCode;
import com.quameria.java.bean.timi.TimiException;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * 角色校验实现
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class RoleCheckerImplement implements RoleChecker {

    private final UserRoleService userRoleService;

    private final UserLoginService userLoginService;

    @Override
    public Set<String> codeSet() {
        // Nothing is cached in this class, so every call fetches the role codes again.
        return new HashSet<>(userRoleService.listAllRoleCodeByUserId(userLoginService.getRequireLoginUserId()));
    }

    @Override
    public boolean hasAll(ModuleCode moduleCode, String... roleCodeList) {
        Set<String> codeSet = codeSet();
        // With no codes given, allMatch returns true, so checkAll passes and checkAny always
        // throws.
        return Arrays.stream(roleCodeList)
                .allMatch(roleCode -> codeSet.contains(buildRoleKey(moduleCode, roleCode)));
    }

    @Override
    public boolean hasAny(ModuleCode moduleCode, String... roleCodeList) {
        Set<String> codeSet = codeSet();
        return Arrays.stream(roleCodeList)
                .anyMatch(roleCode -> codeSet.contains(buildRoleKey(moduleCode, roleCode)));
    }

    @Override
    public void checkAll(ModuleCode moduleCode, String... roleCodeList) {
        if (!hasAll(moduleCode, roleCodeList)) {
            throw new TimiException(TimiCode.PERMISSION_ERROR,
                    "require role: %s".formatted(buildRoleKeys(moduleCode, roleCodeList)));
        }
    }

    @Override
    public void checkAny(ModuleCode moduleCode, String... roleCodeList) {
        if (!hasAny(moduleCode, roleCodeList)) {
            throw new TimiException(TimiCode.PERMISSION_ERROR,
                    "require role: %s".formatted(buildRoleKeys(moduleCode, roleCodeList)));
        }
    }

    private String buildRoleKey(ModuleCode moduleCode, String roleCode) {
        // Example: module CORE and code ADMIN give CORE:ADMIN, which must match the form of the
        // codes returned by listAllRoleCodeByUserId.
        return "%s:%s".formatted(moduleCode.name(), roleCode);
    }

    private Set<String> buildRoleKeys(ModuleCode moduleCode, String... roleCodeList) {
        return Arrays.stream(roleCodeList)
                .map(roleCode -> buildRoleKey(moduleCode, roleCode))
                .collect(Collectors.toSet());
    }
}
