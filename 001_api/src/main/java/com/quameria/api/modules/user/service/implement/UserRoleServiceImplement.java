/*
 * Manages the links between users and roles, and derives role codes and permissions from those
 * links. authorizeUserRole makes a user's stored bindings for one module match a requested role
 * list. It works out removals and additions as set differences, checks both against the
 * authorization boundary and the protected bootstrap bindings, then deletes and batch-inserts
 * inside one transaction. The read methods turn bindings into Role records through RoleService.
 * The role-code and permission lookups first widen the directly bound role ids with their children
 * from RoleHierarchyService.
 */
package com.quameria.api.modules.user.service.implement;

import com.quameria.api.bean.ModuleCode;
import com.quameria.api.modules.user.bean.BootstrapData;
import com.quameria.api.modules.user.entity.Permission;
import com.quameria.api.modules.user.entity.Role;
import com.quameria.api.modules.user.entity.UserRole;
import com.quameria.api.modules.user.mapper.UserRoleMapper;
import com.quameria.api.modules.user.service.AuthorizationBoundaryService;
import com.quameria.api.modules.user.service.PermissionService;
import com.quameria.api.modules.user.service.RoleHierarchyService;
import com.quameria.api.modules.user.service.RoleService;
import com.quameria.api.modules.user.service.UserLoginService;
import com.quameria.api.modules.user.service.UserRoleService;
import com.quameria.api.modules.user.vo.role.UserRoleAuthorizeRequest;
import com.quameria.java.TimiJava;
import com.quameria.java.bean.timi.TimiCode;
import com.quameria.java.bean.timi.TimiException;
import com.quameria.spring.mapper.BaseMapper;
import com.quameria.spring.service.AbstractEntityService;
import com.quameria.utils.Time;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 用户角色关联业务实现
 */
@Service
@RequiredArgsConstructor
public class UserRoleServiceImplement extends AbstractEntityService<UserRole, String> implements UserRoleService {

    private final RoleService roleService;
    private final PermissionService permissionService;
    private final UserLoginService userLoginService;
    private final AuthorizationBoundaryService authorizationBoundaryService;
    private final RoleHierarchyService roleHierarchyService;
    private final UserRoleMapper mapper;

    @Override
    protected BaseMapper<UserRole, String> mapper() {
        return mapper;
    }

    @Override
    public void createBatch(List<UserRole> list) {
        mapper.createBatch(list);
    }

    @Override
    @Transactional("timiServerTransactionManager")
    public void authorizeUserRole(UserRoleAuthorizeRequest req) {
        TimiException.required(req, "not found req");
        TimiException.required(req.getUserId(), "not found req.userId");
        if (req.getModuleCode() == null) {
            throw new TimiException(TimiCode.ARG_MISS, "moduleCode");
        }
        // Loads the user's bindings in every module; the next step narrows them to the request's
        // module.
        List<UserRole> bindingList = listByUserId(req.getUserId());
        List<String> bindingRoleIdList = bindingList.stream()
                .map(UserRole::getRoleId)
                .toList();
        // Roles of other modules are filtered out here, so their bindings can never land in
        // deleteIdList and survive this call.
        Set<String> dbIdSet = roleService.listByIdList(bindingRoleIdList).stream()
                .filter(role -> req.getModuleCode() == role.getModuleCode())
                .map(Role::getId)
                .collect(Collectors.toSet());
        Set<String> newIdSet = new HashSet<>();
        // Requested ids that don't resolve to a role, or that belong to another module, are
        // dropped. A null or empty list leaves newIdSet empty, so every binding of this module is
        // revoked.
        if (TimiJava.isNotEmpty(req.getRoleIdList())) {
            newIdSet.addAll(roleService.listByIdList(req.getRoleIdList()).stream()
                    .filter(role -> req.getModuleCode() == role.getModuleCode())
                    .map(Role::getId)
                    .toList());
        }
        // Example: stored {A,B} and requested {B,C} give delete {A} and add {C}. B is untouched,
        // so its row keeps its original id and createdAt.
        Set<String> deleteIdList = new HashSet<>(dbIdSet);
        deleteIdList.removeAll(newIdSet);
        Set<String> addIdList = new HashSet<>(newIdSet);
        addIdList.removeAll(dbIdSet);
        String loginUserId = userLoginService.getRequireLoginUserId();
        // Both boundary checks run before any write, so if either throws, no binding is removed or
        // added.
        authorizationBoundaryService.checkCanRevokeRoles(loginUserId, req.getUserId(), deleteIdList);
        authorizationBoundaryService.checkCanGrantRoles(loginUserId, req.getUserId(), addIdList);
        if (TimiJava.isNotEmpty(deleteIdList)) {
            // Every removal is checked against the protected bootstrap bindings before the single
            // bulk delete. The probe objects carry only userId and roleId.
            for (String roleId : deleteIdList) {
                UserRole userRole = new UserRole();
                userRole.setUserId(req.getUserId());
                userRole.setRoleId(roleId);
                BootstrapData.checkProtectedUserRole(userRole);
            }
            deleteByRoleIdList(req.getUserId(), new ArrayList<>(deleteIdList));
        }
        if (TimiJava.isNotEmpty(addIdList)) {
            List<UserRole> roleBindingList = new ArrayList<>();
            // The whole batch shares one timestamp, and each new binding gets a random UUID as its
            // id.
            long now = Time.now();
            for (String roleId : addIdList) {
                UserRole roleBinding = new UserRole();
                roleBinding.setId(UUID.randomUUID().toString());
                roleBinding.setUserId(req.getUserId());
                roleBinding.setRoleId(roleId);
                roleBinding.setCreatedAt(now);
                roleBindingList.add(roleBinding);
            }
            createBatch(roleBindingList);
        }
    }

    @Override
    public List<UserRole> listByUserId(String userId) {
        // Only userId is set on the example that serves as the filter.
        UserRole example = new UserRole();
        example.setUserId(userId);
        return mapper.selectAllByExample(example);
    }

    @Override
    public List<UserRole> listByUserIdList(Collection<String> userIdList) {
        return mapper.selectByUserIdList(userIdList);
    }

    @Override
    public List<Role> listRoleByUserId(String userId) {
        List<UserRole> userRoleList = listByUserId(userId);
        return roleService.listByIdList(userRoleList.stream()
                .map(UserRole::getRoleId)
                .toList());
    }

    @Override
    public List<Role> listRoleByUserId(ModuleCode moduleCode, String userId) {
        TimiException.required(moduleCode, "not found moduleCode");
        return listRoleByUserId(userId).stream()
                .filter(role -> moduleCode == role.getModuleCode())
                .toList();
    }

    @Override
    public List<String> listAllRoleCodeByUserId(String userId) {
        // Collects the directly bound role ids; the hierarchy service then adds their child roles.
        List<String> roleIdList = listRoleByUserId(userId).stream()
                .map(Role::getId)
                .toList();
        List<String> allRoleIdList = roleHierarchyService.listAllRoleIdIncludingChildren(userId, roleIdList);
        // Returns early, so roleService is not queried with an empty id list.
        if (TimiJava.isEmpty(allRoleIdList)) {
            return List.of();
        }
        // Each code is the module name and role code joined by a colon; distinct removes repeated
        // strings.
        return roleService.listByIdList(allRoleIdList).stream()
                .map(role -> "%s:%s".formatted(role.getModuleCode().name(), role.getCode()))
                .distinct()
                .toList();
    }

    @Override
    public List<Permission> listAllPermissionByUserId(String userId) {
        List<String> roleIdList = listRoleByUserId(userId).stream()
                .map(Role::getId)
                .toList();
        // Permissions are looked up for the expanded id list, so roles reached only through the
        // hierarchy contribute too.
        List<String> allRoleIdList = roleHierarchyService.listAllRoleIdIncludingChildren(userId, roleIdList);
        return permissionService.listByRoleId(allRoleIdList);
    }

    @Override
    public Map<String, List<Role>> mapRoleListByUserIdList(Collection<String> idList) {
        // An empty input or an empty binding list returns an immutable empty map.
        if (TimiJava.isEmpty(idList)) {
            return Map.of();
        }
        List<UserRole> userRoleList = listByUserIdList(idList);
        if (TimiJava.isEmpty(userRoleList)) {
            return Map.of();
        }
        // Role ids are de-duplicated before the lookup and then indexed by id.
        Map<String, Role> roleMap = roleService.listByIdList(userRoleList.stream()
                        .map(UserRole::getRoleId)
                        .distinct()
                        .toList())
                .stream()
                .collect(Collectors.toMap(Role::getId, Function.identity()));
        // Bindings whose role did not resolve are dropped, so roleMap.get never puts null into a
        // list. Users with no resolved role are absent from the map rather than mapped to an empty
        // list.
        return userRoleList.stream()
                .filter(userRole -> roleMap.containsKey(userRole.getRoleId()))
                .collect(Collectors.groupingBy(UserRole::getUserId, Collectors.mapping(userRole -> roleMap.get(userRole.getRoleId()), Collectors.toList())));
    }

    @Override
    public void deleteByRoleIdList(String userId, List<String> roleIdList) {
        mapper.deleteByRoleIdList(userId, roleIdList);
    }

}
