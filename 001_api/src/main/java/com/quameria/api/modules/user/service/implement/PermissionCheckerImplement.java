package com.quameria.api.modules.user.service.implement;

import com.quameria.api.bean.ModuleCode;
import com.quameria.api.modules.user.service.PermissionChecker;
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
 * 权限校验实现
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class PermissionCheckerImplement implements PermissionChecker {

    private final UserRoleService userRoleService;

    private final UserLoginService userLoginService;

    /**
     * 取得用户权限 Key
     *
     * @return 权限 Key
     */
    @Override
    public Set<String> codeSet() {
        return codeSet(userLoginService.getRequireLoginUserId());
    }

    /**
     * 取得用户权限 Key
     *
     * @param userId 用户 ID
     * @return 权限 Key
     */
    @Override
    public Set<String> codeSet(String userId) {
        // Copied into a HashSet so each contains check in hasAll and hasAny is a hash lookup.
        return new HashSet<>(userRoleService.listAllPermissionCodeByUserId(userId));
    }

    /**
     * 检测用户是否拥有全部权限
     *
     * @param moduleCode         模块代码
     * @param permissionCodeList 权限代码
     * @return 是否拥有全部权限
     */
    @Override
    public boolean hasAll(ModuleCode moduleCode, String... permissionCodeList) {
        // Codes are fetched once per call. With no permission codes given, allMatch is true, so
        // hasAll and checkAll pass.
        Set<String> codeSet = codeSet();
        return Arrays.stream(permissionCodeList)
                .allMatch(permissionCode -> codeSet.contains(buildPermissionKey(moduleCode, permissionCode)));
    }

    /**
     * 检测用户是否拥有任一权限
     *
     * @param moduleCode         模块代码
     * @param permissionCodeList 权限代码
     * @return 是否拥有任一权限
     */
    @Override
    public boolean hasAny(ModuleCode moduleCode, String... permissionCodeList) {
        // With no permission codes given, anyMatch is false, so hasAny returns false and checkAny
        // always throws.
        Set<String> codeSet = codeSet();
        return Arrays.stream(permissionCodeList)
                .anyMatch(permissionCode -> codeSet.contains(buildPermissionKey(moduleCode, permissionCode)));
    }

    /**
     * 校验用户是否拥有全部权限
     *
     * @param moduleCode         模块代码
     * @param permissionCodeList 权限代码
     * @throws com.quameria.java.bean.timi.TimiException 用户无全部权限时抛出异常
     */
    @Override
    public void checkAll(ModuleCode moduleCode, String... permissionCodeList) {
        if (!hasAll(moduleCode, permissionCodeList)) {
            // The message lists every requested key, not only the missing ones. The set drops
            // duplicates and order.
            String codeList = buildPermissionKeys(moduleCode, permissionCodeList).toString();
            throw new TimiException(TimiCode.PERMISSION_ERROR, "权限不足：%s".formatted(codeList));
        }
    }

    /**
     * 校验用户是否拥有任一权限
     *
     * @param moduleCode         模块代码
     * @param permissionCodeList 权限代码
     * @throws com.quameria.java.bean.timi.TimiException 用户无任一权限时抛出异常
     */
    @Override
    public void checkAny(ModuleCode moduleCode, String... permissionCodeList) {
        if (!hasAny(moduleCode, permissionCodeList)) {
            String codeList = buildPermissionKeys(moduleCode, permissionCodeList).toString();
            throw new TimiException(TimiCode.PERMISSION_ERROR, "权限不足：%s".formatted(codeList));
        }
    }

    /**
     * 构造用户权限 Key
     *
     * @param moduleCode     模块代码
     * @param permissionCode 权限代码
     * @return 权限 Key
     */
    private String buildPermissionKey(ModuleCode moduleCode, String permissionCode) {
        // Keys take the form MODULE:code, so CORE and VIEW give CORE:VIEW. They must match the
        // strings listAllPermissionCodeByUserId returns, and moduleCode must not be null.
        return "%s:%s".formatted(moduleCode.name(), permissionCode);
    }

    /**
     * 构造用户权限 Key
     *
     * @param moduleCode         模块代码
     * @param permissionCodeList 权限代码
     * @return 权限 Key
     */
    private Set<String> buildPermissionKeys(ModuleCode moduleCode, String... permissionCodeList) {
        return Arrays.stream(permissionCodeList)
                .map(permissionCode -> buildPermissionKey(moduleCode, permissionCode))
                .collect(Collectors.toSet());
    }
}
