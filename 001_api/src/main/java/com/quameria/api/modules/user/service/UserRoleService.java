package com.quameria.api.modules.user.service;

import com.quameria.api.bean.ModuleCode;
import com.quameria.api.modules.user.entity.Permission;
import com.quameria.api.modules.user.entity.Role;
import com.quameria.api.modules.user.entity.UserRole;
import com.quameria.api.modules.user.vo.role.UserRoleAuthorizeRequest;
import com.quameria.spring.service.BaseService;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Binds users to roles. Direct lookups (listRoleByUserId, listRoleIdByUserId,
 * listRoleCodeByUserId) cover only bound roles. The listAll variants include inherited roles.
 * Codes are joined as "MODULE:code", using the ModuleCode enum name. authorizeUserRole takes a
 * request, while createBatch and deleteByRoleIdList act on the table directly.
 */
public interface UserRoleService extends BaseService<UserRole, String> {

    /**
     * 同步批量创建绑定
     *
     * @param list 绑定实体
     */
    void createBatch(List<UserRole> list);

    /**
     * 授权用户角色
     *
     * @param req 请求参数
     */
    void authorizeUserRole(UserRoleAuthorizeRequest req);

    /**
     * 查询用户绑定
     *
     * @param userId 用户 Id
     * @return 绑定列表
     */
    List<UserRole> listByUserId(String userId);

    /**
     * 查询已存在绑定的用户
     *
     * @param userIdList 用户 Id 列表
     * @return 绑定列表
     */
    List<UserRole> listByUserIdList(Collection<String> userIdList);

    /**
     * 查询用户角色列表
     *
     * @param userId 用户 Id
     * @return 角色列表
     */
    List<Role> listRoleByUserId(String userId);

    /**
     * 查询用户角色列表
     *
     * @param moduleCode 模块编码
     * @param userId 用户 Id
     * @return 角色列表
     */
    List<Role> listRoleByUserId(ModuleCode moduleCode, String userId);

    /**
     * 查询用户角色编码列表
     *
     * @param userId 用户 Id
     * @return 角色编码列表
     */
    default List<String> listRoleCodeByUserId(String userId) {
        // Module enum name A with code "x" gives "A:x". A role with a null module code throws
        // NullPointerException. Direct roles only, and the list is not deduplicated.
        return listRoleByUserId(userId).stream().map(role -> "%s:%s".formatted(role.getModuleCode().name(), role.getCode())).toList();
    }

    /**
     * 查询用户全部角色编码列表，含角色继承
     *
     * @param userId 用户 Id
     * @return 角色编码列表
     */
    List<String> listAllRoleCodeByUserId(String userId);

    /**
     * 查询用户全部权限，含角色继承
     *
     * @param userId 用户 Id
     * @return 权限列表
     */
    List<Permission> listAllPermissionByUserId(String userId);

    /**
     * 查询用户权限编码列表，含角色继承
     *
     * @param userId 用户 Id
     * @return 权限编码列表
     */
    default List<String> listAllPermissionCodeByUserId(String userId) {
        // Inherited roles can carry the same permission, so equal "MODULE:code" strings are
        // collapsed after formatting.
        return listAllPermissionByUserId(userId).stream()
                .map(permission -> "%s:%s".formatted(permission.getModuleCode().name(), permission.getCode()))
                .distinct()
                .toList();
    }

    /**
     * 查询用户角色 Id 列表
     *
     * @param userId 用户 Id
     * @return 角色 Id 列表
     */
    default List<String> listRoleIdByUserId(String userId) {
        // Only direct bindings are read, not inherited roles.
        List<UserRole> bindingList = listByUserId(userId);
        // Role Ids keep binding order, and repeated bindings give repeated Ids.
        return bindingList.stream().map(UserRole::getRoleId).toList();
    }

    /**
     * 查询多个用户角色列表
     *
     * @param userIdList 用户 Id 列表
     * @return 用户 Id -> 角色列表
     */
    Map<String, List<Role>> mapRoleListByUserIdList(Collection<String> userIdList);

    /**
     * 库表命令：删除指定角色绑定
     *
     * @param userId        用户 Id
     * @param roleIdList 角色 Id 列表
     */
    void deleteByRoleIdList(String userId, List<String> roleIdList);
}
