/*
 * Gathers the built-in permission and role enums of the Core and Gao modules into lists when the
 * class is initialised, Core constants first. It then derives two ordered lookup sets: the values
 * of permissions granted to System, and the "MODULE:NAME" keys of protected roles. Role keys use
 * the enum constant's name. The derived sets read the lists, so the lists must stay declared above
 * them.
 */
package com.quameria.api.modules.user.bean;

import com.quameria.api.bean.CorePermissionCode;
import com.quameria.api.bean.CoreRoleCode;
import com.quameria.api.bean.ModuleCode;
import com.quameria.api.modules.gao.bean.GaoPermissionCode;
import com.quameria.api.modules.gao.bean.GaoRoleCode;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * 内置权限和角色编码注册表。
 */
public final class BuiltinAuthRegistry {

    /** 内置权限码 */
    public static final List<BuiltinPermissionCode> PERMISSION_CODE_LIST = Stream.concat(
            Arrays.stream(CorePermissionCode.values()),
            Arrays.stream(GaoPermissionCode.values())
    ).map(BuiltinPermissionCode.class::cast).toList();

    /** 内置角色码 */
    public static final List<BuiltinRoleCode> ROLE_CODE_LIST = Stream.concat(
            Arrays.stream(CoreRoleCode.values()),
            Arrays.stream(GaoRoleCode.values())
    ).map(BuiltinRoleCode.class::cast).toList();

    /** 系统角色默认持有的内置权限编码 */
    public static final Set<String> SYSTEM_PERMISSION_CODE_SET = PERMISSION_CODE_LIST.stream()
            .filter(BuiltinPermissionCode::isGrantToSystem)
            .map(BuiltinPermissionCode::getValue)
            .collect(Collectors.toCollection(LinkedHashSet::new));

    /** 内置保护角色作用域编码 */
    public static final Set<String> PROTECTED_ROLE_KEY_SET = ROLE_CODE_LIST.stream()
            .filter(BuiltinRoleCode::isProtected)
            .map(item -> toRoleKey(item.getModuleCode(), ((Enum<?>) item).name()))
            .collect(Collectors.toCollection(LinkedHashSet::new));

    /**
     * Private so the class is never instantiated; all members are static.
     */
    private BuiltinAuthRegistry() {
    }

    /** 获取角色作用域编码，格式为 moduleCode:code。 */
    public static String toRoleKey(ModuleCode moduleCode, String code) {
        // For example, ModuleCode.CORE with "ADMIN" gives "CORE:ADMIN". A null moduleCode throws
        // NullPointerException.
        return "%s:%s".formatted(moduleCode.name(), code);
    }

    /** 获取权限作用域编码，格式为 moduleCode:code。 */
    public static String toPermissionKey(ModuleCode moduleCode, String code) {
        // Uses the same format as role keys, so a role and a permission with equal module and code
        // get equal keys.
        return "%s:%s".formatted(moduleCode.name(), code);
    }

    /** 判断某个模块下的角色编码是否为平台保护角色。 */
    public static boolean isProtectedRole(ModuleCode moduleCode, String code) {
        // Exact, case-sensitive match against keys built when the class is initialised.
        return PROTECTED_ROLE_KEY_SET.contains(toRoleKey(moduleCode, code));
    }

}
