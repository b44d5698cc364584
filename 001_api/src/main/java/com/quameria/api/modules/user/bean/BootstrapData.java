/*
 * Holds the fixed names and codes of the built-in System user and the System and Admin core roles.
 * It also has predicates, each with a matching check, that guard protected roles, permissions and
 * user-role bindings. BuiltinAuthRegistry decides role protection from a module-scoped key.
 * Permission protection comes from the grant-to-system flag, or from the registry's set of those
 * values. Each check calls its predicate and throws TimiException with PERMISSION_ERROR when the
 * result is true. The user-role predicate reads through mappers taken from the static Spring
 * application context, so that context must already be set.
 */
package com.quameria.api.modules.user.bean;

import com.quameria.api.TimiServerAPI;
import com.quameria.api.bean.CoreRoleCode;
import com.quameria.api.bean.ModuleCode;
import com.quameria.api.modules.user.entity.Role;
import com.quameria.api.modules.user.entity.User;
import com.quameria.api.modules.user.entity.UserRole;
import com.quameria.api.modules.user.mapper.RoleMapper;
import com.quameria.api.modules.user.mapper.UserMapper;
import com.quameria.java.bean.timi.TimiCode;
import com.quameria.java.bean.timi.TimiException;

import java.util.Set;

import lombok.experimental.UtilityClass;

/**
 * 用户权限模块初始化基础数据
 *
 */
@UtilityClass
public class BootstrapData {

    /** 系统用户名称 */
    public static final String SYS_USER_NAME = "System";
    /** 系统用户昵称 */
    public static final String SYS_USER_NICK = "System";
    /** 系统管理员角色编码 */
    public static final String SYS_ROLE_CODE = CoreRoleCode.SYSTEM.name();
    /** 平台管理员角色编码 */
    public static final String ADMIN_ROLE_CODE = CoreRoleCode.ADMIN.name();
    /** 系统管理员角色所属模块 */
    public static final ModuleCode SYS_ROLE_MODULE_CODE = ModuleCode.CORE;
    /** 平台管理员角色所属模块 */
    public static final ModuleCode ADMIN_ROLE_MODULE_CODE = ModuleCode.CORE;
    /** 系统管理员角色名称 */
    public static final String SYS_ROLE_NAME = CoreRoleCode.SYSTEM.getDefaultName();
    /** 平台管理员角色名称 */
    public static final String ADMIN_ROLE_NAME = CoreRoleCode.ADMIN.getDefaultName();
    /** 系统角色默认权限编码 */
    public static final Set<String> PROTECTED_PERMISSION_CODE_SET = BuiltinAuthRegistry.SYSTEM_PERMISSION_CODE_SET;

    /**
     * 判断是否为保护角色编码
     */
    public boolean isProtectedRoleCode(ModuleCode moduleCode, String code) {
        // Builds the key "MODULE:code" and looks it up among the protected role keys. moduleCode
        // must be non-null, because toRoleKey calls name() on it.
        return BuiltinAuthRegistry.isProtectedRole(moduleCode, code);
    }

    /**
     * 检查是否为保护角色编码，是则抛出异常
     */
    public void checkProtectedRoleCode(ModuleCode moduleCode, String code) {
        if (isProtectedRoleCode(moduleCode, code)) {
            throw new TimiException(TimiCode.PERMISSION_ERROR);
        }
    }

    /**
     * 判断是否为保护权限编码
     */
    public boolean isProtectedPermissionCode(BuiltinPermissionCode code) {
        // A null code is never protected. Otherwise the answer is the grant-to-system flag, not
        // isProtected().
        return code != null && code.isGrantToSystem();
    }

    /**
     * 判断是否为保护权限编码
     */
    public boolean isProtectedPermissionCode(String code) {
        // Matches on the bare permission value with no module prefix. A value counts as protected
        // when any built-in permission with that value is granted to System. A null code gives
        // false.
        return PROTECTED_PERMISSION_CODE_SET.contains(code);
    }

    /**
     * 检查是否为保护权限编码，是则抛出异常
     */
    public void checkProtectedPermissionCode(BuiltinPermissionCode code) {
        if (isProtectedPermissionCode(code)) {
            throw new TimiException(TimiCode.PERMISSION_ERROR);
        }
    }

    /**
     * 判断是否为用户保护角色
     */
    public boolean isProtectedUserRole(UserRole userRole) {
        if (userRole == null) {
            return false;
        }
        // The mappers are looked up again on every call instead of being held in fields.
        UserMapper userMapper = TimiServerAPI.applicationContext.getBean(UserMapper.class);
        RoleMapper roleMapper = TimiServerAPI.applicationContext.getBean(RoleMapper.class);
        User user = userMapper.select(userRole.getUserId());
        // Only bindings whose user is named exactly "System" (case-sensitive) can be protected. A
        // missing user gives false.
        if (user != null && "System".equals(user.getName())) {
            Role role = roleMapper.select(userRole.getRoleId());
            // The bound role must also be a protected built-in role. If the role id matches no
            // row, the result is false.
            return isProtectedRole(role);
        }
        return false;
    }

    /**
     * 检查是否为用户保护角色，是则抛出异常
     */
    public void checkProtectedUserRole(UserRole userRole) {
        if (isProtectedUserRole(userRole)) {
            throw new TimiException(TimiCode.PERMISSION_ERROR);
        }
    }

    /**
     * 判断是否为受保护的保留角色
     */
    public boolean isProtectedRole(Role role) {
        // Uses the role's stored module and code. A custom role that reuses a built-in code under
        // another module is not protected.
        return role != null && isProtectedRoleCode(role.getModuleCode(), role.getCode());
    }

}
