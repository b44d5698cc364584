/*
 * Seeds the built-in authorisation data again at every startup, all inside one transaction. run
 * first upserts each registered permission and role and keeps the stored rows in maps keyed by
 * BuiltinAuthRegistry keys. The binding steps that follow read those maps to link roles to
 * parents, inherited roles, granted permissions and delegable permissions, inserting only links
 * that are missing. Last, it makes sure a user named System exists and holds the core system role,
 * so repeated starts add nothing twice.
 */
package com.quameria.api.util;

import com.quameria.api.bean.CorePermissionCode;
import com.quameria.api.bean.CoreRoleCode;
import com.quameria.api.bean.ModuleCode;
import com.quameria.api.modules.common.bean.ImageType;
import com.quameria.api.modules.gao.bean.GaoPermissionCode;
import com.quameria.api.modules.gao.bean.GaoRoleCode;
import com.quameria.api.modules.system.entity.Logger;
import com.quameria.api.modules.system.service.LoggerService;
import com.quameria.api.modules.user.bean.BootstrapData;
import com.quameria.api.modules.user.bean.BuiltinAuthRegistry;
import com.quameria.api.modules.user.bean.BuiltinPermissionCode;
import com.quameria.api.modules.user.bean.BuiltinRoleCode;
import com.quameria.api.modules.user.entity.Permission;
import com.quameria.api.modules.user.entity.Role;
import com.quameria.api.modules.user.entity.RolePermission;
import com.quameria.api.modules.user.entity.RolePermissionDelegation;
import com.quameria.api.modules.user.entity.RolePermissionInherit;
import com.quameria.api.modules.user.entity.User;
import com.quameria.api.modules.user.entity.UserRole;
import com.quameria.api.modules.user.mapper.PermissionMapper;
import com.quameria.api.modules.user.mapper.RoleMapper;
import com.quameria.api.modules.user.mapper.RolePermissionDelegationMapper;
import com.quameria.api.modules.user.mapper.RolePermissionInheritMapper;
import com.quameria.api.modules.user.mapper.RolePermissionMapper;
import com.quameria.api.modules.user.mapper.UserRoleMapper;
import com.quameria.api.modules.user.service.PermissionService;
import com.quameria.api.modules.user.service.RolePermissionInheritService;
import com.quameria.api.modules.user.service.RoleService;
import com.quameria.api.modules.user.service.UserRoleService;
import com.quameria.api.modules.user.service.UserService;
import com.quameria.java.TimiJava;
import com.quameria.utils.Text;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * 内置用户自举，通过模块注册表批量同步角色与权限，并把系统内核角色绑定到 System 用户。
 */
@Component
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
public class InitBuiltinUser implements ApplicationRunner {

    /**
     * Services create new permission, role, inherit, user and user-role rows. Mappers do the
     * by-example lookups, the selective updates and the direct inserts of grant and delegation
     * links.
     */
    private final RoleService roleService;

    private final UserService userService;

    private final LoggerService loggerService;

    private final UserRoleService userRoleService;

    private final PermissionService permissionService;

    private final RolePermissionInheritService rolePermissionInheritService;

    private final RoleMapper roleMapper;

    private final UserRoleMapper userRoleMapper;

    private final PermissionMapper permissionMapper;

    private final RolePermissionMapper rolePermissionMapper;

    private final RolePermissionDelegationMapper rolePermissionDelegationMapper;

    private final RolePermissionInheritMapper rolePermissionInheritMapper;

    /**
     * 初始化内置权限、角色，并把系统角色默认绑定到 System 用户
     */
    @Transactional("timiServerTransactionManager")
    @Override
    public void run(ApplicationArguments args) throws Exception {
        // Permissions and roles are upserted first because every binding step after them needs
        // their database ids. Each later step skips a role or permission that is missing from
        // these maps instead of failing. Since run is transactional on
        // timiServerTransactionManager, a runtime exception from any step rolls back the whole
        // bootstrap.
        Map<String, Permission> permissionMap = initBuiltinPermissionMap();
        Map<String, Role> roleMap = initBuiltinRoleMap();
        bindBuiltinRolePermissionInherit(roleMap);
        bindBuiltinRoleParent(roleMap);
        bindBuiltinPermission(roleMap, permissionMap);
        bindBuiltinPermissionDelegation(roleMap, permissionMap);

        // Same system-role key as bindBuiltinPermission uses. Its id is bound to the System user
        // at the end of run.
        Role systemRole = roleMap.get(BuiltinAuthRegistry.toRoleKey(BootstrapData.SYS_ROLE_MODULE_CODE, BootstrapData.SYS_ROLE_CODE));

        // The lookup is by exact name, so a System user created on an earlier start is reused and
        // its password is left untouched.
        User user = userService.getByName("System");
        if (user == null) {
            // A random password is generated only when the user is first created. exp starts at 0
            // and both image types are pixelated.
            String password = Text.randomPassword(32);

            user = new User();
            user.setName("System");
            user.setNick("System");
            user.setPassword(password);
            user.setWrapperType(ImageType.PIXELATED);
            user.setAvatarType(ImageType.PIXELATED);
            user.setExp(0);
            userService.create(user);

            // The generated password is written into the content of an INITIALIZE_SYSTEM_USER
            // system log entry linked to the new user's id, so the value can be read from the
            // system log.
            String logContent = "初始化 %s 自举用户成功，请立即修改密码：%s".formatted("System", password);
            Logger logger = Logger.info(Logger.Module.SYSTEM, "INITIALIZE_SYSTEM_USER");
            logger.setUserId(user.getId());
            logger.setContent(logContent);
            loggerService.create(logger);
        }

        // The user-role pair is checked first so that restarts do not insert a second binding. A
        // new row is created through the service only when no row matches.
        UserRole example = new UserRole();
        example.setUserId(user.getId());
        example.setRoleId(systemRole.getId());
        if (userRoleMapper.selectByExample(example) != null) {
            return;
        }

        UserRole userRole = new UserRole();
        userRole.setUserId(user.getId());
        userRole.setRoleId(systemRole.getId());
        userRoleService.create(userRole);
    }

    /**
     * Walks PERMISSION_CODE_LIST in order and matches each entry to a row by module code plus code
     * value. It returns the stored rows in a LinkedHashMap keyed by toPermissionKey, which keeps
     * registry order.
     */
    private Map<String, Permission> initBuiltinPermissionMap() {
        Map<String, Permission> permissionMap = new LinkedHashMap<>();
        for (BuiltinPermissionCode item : BuiltinAuthRegistry.PERMISSION_CODE_LIST) {
            Permission example = new Permission();
            example.setModuleCode(item.getModuleCode());
            example.setCode(item.getValue());

            Permission permission = permissionMapper.selectByExample(example);
            if (permission == null) {
                permission = new Permission();
                permission.setModuleCode(item.getModuleCode());
                permission.setCode(item.getValue());
                // The name is set only when the row is created, so a renamed permission keeps its
                // name on later starts. The builtin, protected and owner fields are re-applied
                // every time.
                permission.setName(item.getDefaultName());
                fillBuiltinPermission(permission, item);
                permissionService.create(permission);
                // Reads the new row back by the same example so that the map holds the stored
                // record with its id.
                permission = permissionMapper.selectByExample(example);
            } else {
                fillBuiltinPermission(permission, item);
                permissionMapper.updateSelective(permission);
            }

            permissionMap.put(BuiltinAuthRegistry.toPermissionKey(item.getModuleCode(), item.getValue()), permission);
        }
        return permissionMap;
    }

    /**
     * Same upsert as for permissions, except that a role's code is its enum constant name rather
     * than a value. Every BuiltinRoleCode entry must therefore be an enum, or the cast throws
     * ClassCastException.
     */
    private Map<String, Role> initBuiltinRoleMap() {
        Map<String, Role> roleMap = new LinkedHashMap<>();
        for (BuiltinRoleCode item : BuiltinAuthRegistry.ROLE_CODE_LIST) {
            String code = ((Enum<?>) item).name();
            Role example = new Role();
            example.setModuleCode(item.getModuleCode());
            example.setCode(code);

            Role role = roleMapper.selectByExample(example);
            if (role == null) {
                role = new Role();
                role.setModuleCode(item.getModuleCode());
                role.setCode(code);
                role.setName(item.getDefaultName());
                fillBuiltinRole(role, item);
                roleService.create(role);
                role = roleMapper.selectByExample(example);
            } else {
                fillBuiltinRole(role, item);
                roleMapper.updateSelective(role);
            }

            roleMap.put(BuiltinAuthRegistry.toRoleKey(item.getModuleCode(), code), role);
        }
        return roleMap;
    }

    /**
     * 维护角色继承绑定，只补缺失项。
     */
    private void bindBuiltinRolePermissionInherit(Map<String, Role> roleMap) {
        // Only entries with a parent code produce a link, and the parent is looked up in the
        // child's own module. Entries whose parent or child is not in the map are skipped.
        for (BuiltinRoleCode item : BuiltinAuthRegistry.ROLE_CODE_LIST) {
            if (TimiJava.isEmpty(item.getParentCode())) {
                continue;
            }

            Role parentRole = roleMap.get(BuiltinAuthRegistry.toRoleKey(item.getModuleCode(), item.getParentCode()));
            Role childRole = roleMap.get(BuiltinAuthRegistry.toRoleKey(item.getModuleCode(), ((Enum<?>) item).name()));
            if (parentRole == null || childRole == null) {
                continue;
            }

            RolePermissionInherit relation = new RolePermissionInherit();
            relation.setParentRoleId(parentRole.getId());
            relation.setChildRoleId(childRole.getId());
            relation.setOwnerType(item.getOwnerType());
            relation.setOwnerId(item.getOwnerId());
            // The existence check matches parent, child, owner type and owner id together. The
            // same role pair with a different owner therefore counts as absent and is inserted.
            if (rolePermissionInheritMapper.selectByExample(relation) != null) {
                continue;
            }

            rolePermissionInheritService.create(relation);
        }
    }

    /**
     * 维护内置角色父子关系。
     */
    private void bindBuiltinRoleParent(Map<String, Role> roleMap) {
        // Fixed chain: core ADMIN sits under core SYSTEM, Gao GLOBAL_MANAGER under core ADMIN, and
        // Gao STORE_MANAGER under Gao GLOBAL_MANAGER. Unlike the registry-driven inherit links,
        // these may cross modules.
        setRoleParent(roleMap, ModuleCode.CORE, CoreRoleCode.ADMIN.name(), ModuleCode.CORE, CoreRoleCode.SYSTEM.name());
        setRoleParent(roleMap, ModuleCode.GAO, GaoRoleCode.GLOBAL_MANAGER.name(), ModuleCode.CORE, CoreRoleCode.ADMIN.name());
        setRoleParent(roleMap, ModuleCode.GAO, GaoRoleCode.STORE_MANAGER.name(), ModuleCode.GAO, GaoRoleCode.GLOBAL_MANAGER.name());
    }

    /**
     * 将模块注册表中声明的权限绑定给内置角色。
     */
    private void bindBuiltinPermission(Map<String, Role> roleMap, Map<String, Permission> permissionMap) {
        // A role lookup that returns null only turns off the matching grants below.
        Role systemRole = roleMap.get(BuiltinAuthRegistry.toRoleKey(BootstrapData.SYS_ROLE_MODULE_CODE, BootstrapData.SYS_ROLE_CODE));
        Role adminRole = roleMap.get(BuiltinAuthRegistry.toRoleKey(BootstrapData.ADMIN_ROLE_MODULE_CODE, BootstrapData.ADMIN_ROLE_CODE));
        Role gaoGlobalManagerRole = roleMap.get(BuiltinAuthRegistry.toRoleKey(ModuleCode.GAO, GaoRoleCode.GLOBAL_MANAGER.name()));
        Role gaoStoreManagerRole = roleMap.get(BuiltinAuthRegistry.toRoleKey(ModuleCode.GAO, GaoRoleCode.STORE_MANAGER.name()));

        for (BuiltinPermissionCode item : BuiltinAuthRegistry.PERMISSION_CODE_LIST) {
            Permission permission = permissionMap.get(BuiltinAuthRegistry.toPermissionKey(item.getModuleCode(), item.getValue()));
            if (permission == null) {
                continue;
            }

            if (item.isGrantToSystem() && systemRole != null) {
                createRolePermissionIfAbsent(systemRole.getId(), permission.getId());
            }
            if (item.isGrantToAdmin() && adminRole != null) {
                createRolePermissionIfAbsent(adminRole.getId(), permission.getId());
            }
            // Core permissions chosen by isGrantToModuleRoleManager go to both Gao manager roles.
            // For example, a core code whose name starts with ROLE_ is granted to GLOBAL_MANAGER
            // and STORE_MANAGER, in addition to whatever its system and admin flags grant.
            if (item instanceof CorePermissionCode corePermission && isGrantToModuleRoleManager(corePermission) && gaoGlobalManagerRole != null) {
                createRolePermissionIfAbsent(gaoGlobalManagerRole.getId(), permission.getId());
            }
            if (item instanceof CorePermissionCode corePermission && isGrantToModuleRoleManager(corePermission) && gaoStoreManagerRole != null) {
                createRolePermissionIfAbsent(gaoStoreManagerRole.getId(), permission.getId());
            }
            // Gao permissions use their own two flags to reach the global and store manager roles
            // independently.
            if (item instanceof GaoPermissionCode gaoPermission && gaoPermission.isGrantToGlobalManager() && gaoGlobalManagerRole != null) {
                createRolePermissionIfAbsent(gaoGlobalManagerRole.getId(), permission.getId());
            }
            if (item instanceof GaoPermissionCode gaoPermission && gaoPermission.isGrantToStoreManager() && gaoStoreManagerRole != null) {
                createRolePermissionIfAbsent(gaoStoreManagerRole.getId(), permission.getId());
            }
        }
    }

    /**
     * 将模块注册表中声明的可授权权限同步到模块管理员和系统角色。
     */
    private void bindBuiltinPermissionDelegation(Map<String, Role> roleMap, Map<String, Permission> permissionMap) {
        Role systemRole = roleMap.get(BuiltinAuthRegistry.toRoleKey(BootstrapData.SYS_ROLE_MODULE_CODE, BootstrapData.SYS_ROLE_CODE));
        Role adminRole = roleMap.get(BuiltinAuthRegistry.toRoleKey(BootstrapData.ADMIN_ROLE_MODULE_CODE, BootstrapData.ADMIN_ROLE_CODE));
        Role gaoGlobalManagerRole = roleMap.get(BuiltinAuthRegistry.toRoleKey(ModuleCode.GAO, GaoRoleCode.GLOBAL_MANAGER.name()));
        Role gaoStoreManagerRole = roleMap.get(BuiltinAuthRegistry.toRoleKey(ModuleCode.GAO, GaoRoleCode.STORE_MANAGER.name()));

        for (BuiltinPermissionCode item : BuiltinAuthRegistry.PERMISSION_CODE_LIST) {
            Permission permission = permissionMap.get(BuiltinAuthRegistry.toPermissionKey(item.getModuleCode(), item.getValue()));
            if (permission == null) {
                continue;
            }

            // Every permission that reached the map becomes delegable by the system and admin
            // roles, with no flag checked.
            if (systemRole != null) {
                createRolePermissionDelegationIfAbsent(systemRole.getId(), permission.getId());
            }
            if (adminRole != null) {
                createRolePermissionDelegationIfAbsent(adminRole.getId(), permission.getId());
            }
            // For Gao permissions, both manager roles get the delegation when
            // isGrantToStoreManager is true. isGrantToGlobalManager is not read in this method.
            if (item instanceof GaoPermissionCode gaoPermission && gaoPermission.isGrantToStoreManager() && gaoGlobalManagerRole != null) {
                createRolePermissionDelegationIfAbsent(gaoGlobalManagerRole.getId(), permission.getId());
            }
            if (item instanceof GaoPermissionCode gaoPermission && gaoPermission.isGrantToStoreManager() && gaoStoreManagerRole != null) {
                createRolePermissionDelegationIfAbsent(gaoStoreManagerRole.getId(), permission.getId());
            }
        }
    }

    /**
     * Check-then-insert on the role id and permission id pair, written through the mapper. A match
     * means the grant already exists and nothing is written, so restarts do not duplicate grants.
     */
    private void createRolePermissionIfAbsent(String roleId, String permissionId) {
        RolePermission example = new RolePermission();
        example.setRoleId(roleId);
        example.setPermissionId(permissionId);
        if (rolePermissionMapper.selectByExample(example) != null) {
            return;
        }

        RolePermission rolePermission = new RolePermission();
        rolePermission.setRoleId(roleId);
        rolePermission.setPermissionId(permissionId);
        rolePermissionMapper.insert(rolePermission);
    }

    /**
     * Same check-then-insert as createRolePermissionIfAbsent, for the table of permissions a role
     * may delegate.
     */
    private void createRolePermissionDelegationIfAbsent(String roleId, String permissionId) {
        RolePermissionDelegation example = new RolePermissionDelegation();
        example.setRoleId(roleId);
        example.setPermissionId(permissionId);
        if (rolePermissionDelegationMapper.selectByExample(example) != null) {
            return;
        }

        RolePermissionDelegation rolePermissionDelegation = new RolePermissionDelegation();
        rolePermissionDelegation.setRoleId(roleId);
        rolePermissionDelegation.setPermissionId(permissionId);
        rolePermissionDelegationMapper.insert(rolePermissionDelegation);
    }

    /**
     * Applies the fields the registry owns. builtin is always true, and protected, owner type and
     * owner id come from the registry entry, overwriting stored values on update.
     */
    private void fillBuiltinPermission(Permission permission, BuiltinPermissionCode item) {
        permission.setBuiltin(true);
        permission.setProtectedPermission(item.isProtected());
        permission.setOwnerType(item.getOwnerType());
        permission.setOwnerId(item.getOwnerId());
    }

    private void fillBuiltinRole(Role role, BuiltinRoleCode item) {
        role.setBuiltin(true);
        role.setProtectedRole(item.isProtected());
        role.setOwnerType(item.getOwnerType());
        role.setOwnerId(item.getOwnerId());
    }

    /**
     * Updates only when both roles exist and the stored parent id differs. A null parentRoleId
     * makes equals return false, so a role without a parent gets one set.
     */
    private void setRoleParent(Map<String, Role> roleMap, ModuleCode moduleCode, String roleCode, ModuleCode parentModuleCode, String parentRoleCode) {
        Role role = roleMap.get(BuiltinAuthRegistry.toRoleKey(moduleCode, roleCode));
        Role parentRole = roleMap.get(BuiltinAuthRegistry.toRoleKey(parentModuleCode, parentRoleCode));
        if (role == null || parentRole == null || parentRole.getId().equals(role.getParentRoleId())) {
            return;
        }

        role.setParentRoleId(parentRole.getId());
        roleMapper.updateSelective(role);
    }

    private boolean isGrantToModuleRoleManager(CorePermissionCode permissionCode) {
        // ROLE_ and USER_ROLE_ are checked separately because USER_ROLE_ names do not start with
        // ROLE_. PERMISSION_READ is the single exact match.
        return permissionCode.name().startsWith("ROLE_")
                || permissionCode.name().startsWith("USER_ROLE_")
                || CorePermissionCode.PERMISSION_READ == permissionCode;
    }
}
