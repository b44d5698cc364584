/*
 * Manages roles and their three link tables: permissions granted to a role, parent-to-child
 * inheritance links scoped by an owner, and delegation permissions. It adds authorization boundary
 * checks and multilingual name storage on top of the generic entity service. Each write compares
 * the stored links with the requested id list, checks the added and removed sets through the
 * boundary service, then deletes links and batch-inserts new ones. Permission, delegation and
 * parent changes are written to the audit logger synchronously. Read methods combine scope-service
 * answers (system admin, manageable, grantable) with permission lookups that scan every
 * ModuleCode, so their cost grows with the total number of permissions.
 */
package com.quameria.api.modules.user.service.implement;

import com.quameria.api.bean.CoreRoleCode;
import com.quameria.api.bean.ModuleCode;
import com.quameria.api.modules.common.service.MultilingualService;
import com.quameria.api.modules.system.entity.Logger;
import com.quameria.api.modules.system.service.LoggerService;
import com.quameria.api.modules.user.bean.AuthOwnerType;
import com.quameria.api.modules.user.entity.Permission;
import com.quameria.api.modules.user.entity.Role;
import com.quameria.api.modules.user.entity.RolePermission;
import com.quameria.api.modules.user.entity.RolePermissionDelegation;
import com.quameria.api.modules.user.entity.RolePermissionInherit;
import com.quameria.api.modules.user.entity.UserRole;
import com.quameria.api.modules.user.mapper.RoleMapper;
import com.quameria.api.modules.user.mapper.RolePermissionDelegationMapper;
import com.quameria.api.modules.user.mapper.RolePermissionInheritMapper;
import com.quameria.api.modules.user.mapper.RolePermissionMapper;
import com.quameria.api.modules.user.mapper.UserRoleMapper;
import com.quameria.api.modules.user.service.AuthorizationBoundaryService;
import com.quameria.api.modules.user.service.AuthorizationScopeService;
import com.quameria.api.modules.user.service.ModuleResourceScopeResolver;
import com.quameria.api.modules.user.service.PermissionService;
import com.quameria.api.modules.user.service.RoleHierarchyService;
import com.quameria.api.modules.user.service.RoleService;
import com.quameria.api.modules.user.service.UserLoginService;
import com.quameria.java.TimiJava;
import com.quameria.java.bean.timi.TimiException;
import com.quameria.spring.mapper.BaseMapper;
import com.quameria.spring.service.AbstractEntityService;
import com.quameria.utils.Time;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service with constructor injection of all final fields. Writes that touch several tables
 * run in one transaction on the timiServerTransactionManager.
 */
@Service
@RequiredArgsConstructor
public class RoleServiceImplement extends AbstractEntityService<Role, String> implements RoleService {

    private final PermissionService permissionService;
    private final MultilingualService multilingualService;
    private final LoggerService loggerService;
    private final UserLoginService userLoginService;
    private final RoleHierarchyService roleHierarchyService;
    private final AuthorizationBoundaryService authorizationBoundaryService;
    private final AuthorizationScopeService authorizationScopeService;
    /**
     * All ModuleResourceScopeResolver beans. canTouchRelation uses the first resolver whose
     * moduleCode matches the parent role's module, so list order matters if two resolvers share a
     * module.
     */
    private final List<ModuleResourceScopeResolver> moduleResourceScopeResolverList;

    /**
     * Role table mapper. The base class receives it through mapper(), and this class also calls it
     * directly for lookups by id, module and parent.
     */
    private final RoleMapper mapper;
    private final RolePermissionInheritMapper rolePermissionInheritMapper;
    private final RolePermissionMapper rolePermissionMapper;
    private final RolePermissionDelegationMapper rolePermissionDelegationMapper;
    private final UserRoleMapper userRoleMapper;

    @Override
    protected BaseMapper<Role, String> mapper() {
        return mapper;
    }

    @Override
    @Transactional("timiServerTransactionManager")
    public void create(Role role) {
        // Defaults must be filled first. After this step builtin is non-null, so the builtin
        // checks below take a definite branch, and ownerId can fall back to the module code name.
        fillRoleDefault(role);

        // Built-in roles skip the login lookup and every boundary check. Any other role needs a
        // logged-in user, defaults createdBy to that user, and must pass the create check before
        // anything is stored.
        if (!Boolean.TRUE.equals(role.getBuiltin())) {
            String loginUserId = userLoginService.getRequireLoginUserId();
            role.setCreatedBy(TimiJava.defaultIfEmpty(role.getCreatedBy(), loginUserId));
            authorizationBoundaryService.checkCanCreateRole(loginUserId, role);
        }

        // The display name goes into the multilingual service, and the role row keeps only the
        // returned language id.
        role.setNameLangId(multilingualService.create(role.getName()));

        super.create(role);

        // These checks come after super.create because they take role.getId() as it stands after
        // the insert. They throw inside the same transactional method, before any permission or
        // child link row is written.
        if (!Boolean.TRUE.equals(role.getBuiltin())) {
            String loginUserId = userLoginService.getRequireLoginUserId();
            authorizationBoundaryService.checkCanUpdateRoleParent(loginUserId, role.getId(), role.getParentRoleId());
            authorizationBoundaryService.checkCanGrantPermissions(loginUserId, role.getId(), role.getPermissionIdList());
            authorizationBoundaryService.checkCanUpdateRolePermissionInherits(loginUserId, role.getId(), role.getChildRoleIdList());
        }

        // 关联权限
        if (TimiJava.isNotEmpty(role.getPermissionIdList())) {
            List<RolePermission> rolePermissionList = new ArrayList<>();
            long now = Time.now();

            for (String permissionId : role.getPermissionIdList()) {
                RolePermission rolePermission = new RolePermission();
                rolePermission.setId(UUID.randomUUID().toString());
                rolePermission.setRoleId(role.getId());
                rolePermission.setPermissionId(permissionId);
                rolePermission.setCreatedAt(now);

                rolePermissionList.add(rolePermission);
            }
            rolePermissionMapper.createBatch(rolePermissionList);
        }
        // 关联子角色
        if (TimiJava.isNotEmpty(role.getChildRoleIdList())) {
            List<RolePermissionInherit> rolePermissionInheritList = new ArrayList<>();
            long now = Time.now();
            // Children are loaded in one query to copy their owner scope onto each link.
            // Collectors.toMap throws if the query returns the same id twice. A child id that is
            // not found maps to null, and its link is then stored without owner or createdBy.
            Map<String, Role> childRoleMap = mapper.selectByIdList(role.getChildRoleIdList()).stream()
                    .collect(Collectors.toMap(Role::getId, Function.identity()));

            for (String childRoleId : role.getChildRoleIdList()) {
                RolePermissionInherit rolePermissionInherit = new RolePermissionInherit();
                rolePermissionInherit.setId(UUID.randomUUID().toString());
                rolePermissionInherit.setParentRoleId(role.getId());
                rolePermissionInherit.setChildRoleId(childRoleId);
                // Inheritance links record the role's createdBy, which for non-built-in roles
                // defaults to the login user.
                fillRelationScope(rolePermissionInherit, childRoleMap.get(childRoleId), role.getCreatedBy());
                rolePermissionInherit.setCreatedAt(now);

                rolePermissionInheritList.add(rolePermissionInherit);
            }
            rolePermissionInheritMapper.createBatch(rolePermissionInheritList);
        }
    }

    @Override
    @Transactional("timiServerTransactionManager")
    public void update(Role role) {
        String loginUserId = userLoginService.getRequireLoginUserId();
        // The stored row is read only to detect a built-in role. Clearing code means a request for
        // a built-in role cannot supply a code, and that code no longer counts toward
        // hasRoleBaseField.
        Role dbRole = mapper.selectById(role.getId());
        if (dbRole != null && Boolean.TRUE.equals(dbRole.getBuiltin())) {
            role.setCode(null);
        }
        // Base fields are checked and written only when at least one is present. This lets a
        // request that carries only link lists skip the role-update check.
        if (hasRoleBaseField(role)) {
            authorizationBoundaryService.checkCanUpdateRole(loginUserId, role);
            // createIfDifferent receives the current language id and the new name, and the
            // returned id replaces nameLangId before the selective update.
            role.setNameLangId(multilingualService.createIfDifferent(role.getNameLangId(), role.getName()));
            mapper.updateSelective(role);
        }

        // A null list leaves permissions untouched, while an empty list removes every grant.
        // Example: stored {A,B}, requested {B,C} gives delete {A} and add {C}. B is left as is.
        if (role.getPermissionIdList() != null) {
            // 更新权限关联
            // 查询出正确的要被更新的数据
            Set<String> dbIdSet = rolePermissionMapper.selectByRoleId(role.getId())
                    .stream()
                    .map(RolePermission::getPermissionId)
                    .collect(Collectors.toSet());
            Set<String> newIdSet = TimiJava.isEmpty(role.getPermissionIdList())
                    ? new HashSet<>()
                    : new HashSet<>(role.getPermissionIdList());
            // 取被删除的数据
            Set<String> deleteIdList = new HashSet<>(dbIdSet);
            deleteIdList.removeAll(newIdSet);
            // 取被新增的数
            Set<String> addIdList = new HashSet<>(newIdSet);
            addIdList.removeAll(dbIdSet);
            // Revoke and grant checks both run before any delete or insert, so a refused change
            // leaves the links untouched within this call.
            authorizationBoundaryService.checkCanRevokePermissions(loginUserId, role.getId(), deleteIdList);
            authorizationBoundaryService.checkCanGrantPermissions(loginUserId, role.getId(), addIdList);

            // 删除
            if (TimiJava.isNotEmpty(deleteIdList)) {
                rolePermissionMapper.deleteByPermissionIdList(role.getId(), new ArrayList<>(deleteIdList));
            }

            // 新增
            if (TimiJava.isNotEmpty(addIdList)) {
                List<RolePermission> rolePermissionList = new ArrayList<>();
                long now = Time.now();

                for (String permissionId : addIdList) {
                    RolePermission rolePermission = new RolePermission();
                    rolePermission.setId(UUID.randomUUID().toString());
                    rolePermission.setRoleId(role.getId());
                    rolePermission.setPermissionId(permissionId);
                    rolePermission.setCreatedAt(now);

                    rolePermissionList.add(rolePermission);
                }
                rolePermissionMapper.createBatch(rolePermissionList);
            }
            // Writes an audit entry only when the add or delete set is non-empty.
            logRoleAuthorizationChange("USER_ROLE_PERMISSION_UPDATE", loginUserId, role.getId(), addIdList, deleteIdList);
        }

        // Child links are compared by the key childId|ownerType|ownerId, not by child id alone.
        // The same child under two owner scopes therefore counts as two separate links.
        if (role.getChildRoleIdList() != null) {
            // 更新子角色关联
            Role parentRole = mapper.selectById(role.getId());
            List<RolePermissionInherit> dbRelationList = rolePermissionInheritMapper.selectByParentRoleId(role.getId());
            // Only links the operator may touch can be deleted. A stored link in the delete set
            // that fails canTouchRelation stays in place.
            List<RolePermissionInherit> touchableRelationList = dbRelationList.stream()
                    .filter(relation -> canTouchRelation(loginUserId, parentRole, relation))
                    .toList();
            // 查询出正确的要被更新的数据
            Set<String> newIdSet = TimiJava.isEmpty(role.getChildRoleIdList())
                    ? new HashSet<>()
                    : new HashSet<>(role.getChildRoleIdList());
            // Requested children are loaded to build their keys from their current owner scope. A
            // missing child gives a key with null owner parts.
            Map<String, Role> childRoleMap = mapper.selectByIdList(newIdSet).stream()
                    .collect(Collectors.toMap(Role::getId, Function.identity()));
            Set<String> dbKeySet = dbRelationList.stream()
                    .map(this::relationKey)
                    .collect(Collectors.toSet());
            Set<String> newKeySet = newIdSet.stream()
                    .map(childRoleId -> relationKey(childRoleId, childRoleMap.get(childRoleId)))
                    .collect(Collectors.toSet());
            // 取被删除的数据
            Set<String> deleteKeyList = new HashSet<>(dbKeySet);
            deleteKeyList.removeAll(newKeySet);
            // 取被新增的数
            Set<String> addKeyList = new HashSet<>(newKeySet);
            addKeyList.removeAll(dbKeySet);
            // A key is split at its first '|' to recover the child id. Example: "r1|MODULE|CORE"
            // gives "r1". Only these added children go through the inherit boundary check.
            // Deletions are limited by the touchable filter instead.
            Set<String> addIdList = addKeyList.stream()
                    .map(key -> key.split("\\|", 2)[0])
                    .collect(Collectors.toSet());
            authorizationBoundaryService.checkCanUpdateRolePermissionInherits(loginUserId, role.getId(), addIdList);

            // 删除
            if (TimiJava.isNotEmpty(deleteKeyList)) {
                // Each matching link is deleted with its own call, narrowed by parent, child,
                // owner type and owner id. A link of the same child under another scope is kept.
                for (RolePermissionInherit relation : touchableRelationList) {
                    if (deleteKeyList.contains(relationKey(relation))) {
                        rolePermissionInheritMapper.deleteByChildRoleIdList(
                                role.getId(),
                                List.of(relation.getChildRoleId()),
                                relation.getOwnerType(),
                                relation.getOwnerId()
                        );
                    }
                }
            }

            // 新增
            if (TimiJava.isNotEmpty(addIdList)) {
                List<RolePermissionInherit> rolePermissionInheritList = new ArrayList<>();
                long now = Time.now();

                for (String childRoleId : addIdList) {
                    RolePermissionInherit rolePermissionInherit = new RolePermissionInherit();
                    rolePermissionInherit.setId(UUID.randomUUID().toString());
                    rolePermissionInherit.setParentRoleId(role.getId());
                    rolePermissionInherit.setChildRoleId(childRoleId);
                    // New links copy the child's owner scope and record the login user as creator.
                    fillRelationScope(rolePermissionInherit, childRoleMap.get(childRoleId), loginUserId);
                    rolePermissionInherit.setCreatedAt(now);

                    rolePermissionInheritList.add(rolePermissionInherit);
                }
                rolePermissionInheritMapper.createBatch(rolePermissionInheritList);
            }
        }
    }

    @Override
    public void delete(String id) {
        // The boundary check runs before the base delete, so a refused delete changes nothing
        // here.
        authorizationBoundaryService.checkCanDeleteRole(userLoginService.getRequireLoginUserId(), id);
        super.delete(id);
    }

    @Override
    public List<Role> listByModuleCode(ModuleCode moduleCode) {
        TimiException.required(moduleCode, "not found moduleCode");
        return mapper.selectByModuleCode(moduleCode);
    }

    @Override
    public List<Role> listByIdList(Collection<String> idList) {
        // Copying into a HashSet removes duplicate ids before the query.
        return mapper.selectByIdList(new HashSet<>(idList));
    }

    @Override
    public List<Role> listManageableRole(ModuleCode moduleCode) {
        String loginUserId = userLoginService.getRequireLoginUserId();
        return authorizationScopeService.listManageableRole(loginUserId, moduleCode);
    }

    @Override
    public List<Role> listGrantableRole(ModuleCode moduleCode) {
        String loginUserId = userLoginService.getRequireLoginUserId();
        return authorizationScopeService.listGrantableRole(loginUserId, moduleCode);
    }

    @Override
    public List<Role> listChildByParentRoleId(String parentRoleId) {
        // distinct is needed because one child can be linked several times under different owner
        // scopes. An empty result returns early, so the mapper is never called with an empty list.
        List<String> childRoleIdList = rolePermissionInheritMapper.selectByParentRoleId(parentRoleId)
                .stream()
                .map(RolePermissionInherit::getChildRoleId)
                .distinct()
                .toList();
        if (TimiJava.isEmpty(childRoleIdList)) {
            return new ArrayList<>();
        }
        return mapper.selectByIdList(childRoleIdList);
    }

    @Override
    public List<Permission> listPermissionByRoleId(String roleId) {
        // Expands the role to itself plus descendants, as seen for the login user, then collects
        // the permissions of all of them.
        List<String> allRoleIdList = roleHierarchyService
                .listAllRoleIdIncludingChildren(userLoginService.getRequireLoginUserId(), List.of(roleId));
        return permissionService.listByRoleId(allRoleIdList);
    }

    @Override
    public List<Permission> listGrantableRolePermission(String roleId) {
        String loginUserId = userLoginService.getRequireLoginUserId();
        Role role = mapper.selectById(roleId);
        // The role must exist and fall inside the operator's manageable roles for its module,
        // otherwise an exception is thrown before any permission lookup.
        TimiException.required(role, "not found role");
        checkManageableRole(loginUserId, role);

        Set<String> candidateIdSet = listRoleDirectGrantablePermissionId(loginUserId, role);
        // De-duplicates by id and keeps the first occurrence. Collecting into a LinkedHashMap
        // keeps the order in which listPermissionById returns permissions.
        return listPermissionById(candidateIdSet).stream()
                .collect(Collectors.toMap(
                        Permission::getId,
                        Function.identity(),
                        (oldValue, newValue) -> oldValue,
                        LinkedHashMap::new
                ))
                .values()
                .stream()
                .toList();
    }

    @Override
    public List<Permission> listDelegationPermissionByRoleId(String roleId) {
        // Returns only the role's own delegation permissions, with no hierarchy expansion and no
        // login check.
        return rolePermissionDelegationMapper.selectPermissionByRoleIdList(List.of(roleId));
    }

    @Override
    public List<Permission> listGrantableDelegationPermission(String roleId) {
        String loginUserId = userLoginService.getRequireLoginUserId();
        Role role = mapper.selectById(roleId);
        TimiException.required(role, "not found role");
        boolean hasParentRole = TimiJava.isNotEmpty(role.getParentRoleId());
        boolean systemAdmin = authorizationScopeService.isSystemAdmin(loginUserId);

        // A parentless CORE root (SYSTEM or ADMIN code) viewed by a system admin may delegate
        // every permission of every module. Every other case starts from the parent role's
        // delegation set, which is empty when there is no parent.
        Set<String> candidateIdSet = isCoreDelegationRoot(role) && systemAdmin && !hasParentRole
                ? Arrays.stream(ModuleCode.values())
                        .flatMap(moduleCode -> permissionService.listByModuleCode(moduleCode).stream())
                        .map(Permission::getId)
                        .collect(Collectors.toSet())
                : listDelegationParentPermissionId(roleId);
        List<Permission> candidateList = listPermissionById(candidateIdSet);
        Set<String> operatorGrantableIdSet = listOperatorGrantablePermissionId(loginUserId, candidateList);
        // First filter: keep permissions in the role's own module, plus any permission when the
        // role is a core root, plus any CORE-module permission. Second filter: keep those the
        // operator may grant. A system admin bypasses only the second filter.
        return candidateList.stream()
                .filter(permission -> role.getModuleCode() == permission.getModuleCode()
                        || isCoreDelegationRoot(role)
                        || isCoreAuthorizationPermission(permission))
                .filter(permission -> operatorGrantableIdSet.contains(permission.getId()) || systemAdmin)
                .toList();
    }

    @Override
    @Transactional("timiServerTransactionManager")
    public void updateRoleDelegation(Role role) {
        String loginUserId = userLoginService.getRequireLoginUserId();
        TimiException.required(role.getId(), "not found role.id");
        // Unlike update, a null list here counts the same as an empty one, so it removes every
        // delegation.
        Set<String> newIdSet = TimiJava.isEmpty(role.getDelegationPermissionIdList())
                ? new HashSet<>()
                : new HashSet<>(role.getDelegationPermissionIdList());
        // The whole requested set is checked before the stored rows are read, rather than only the
        // added part.
        authorizationBoundaryService.checkCanUpdateRoleDelegation(loginUserId, role.getId(), newIdSet);
        Set<String> dbIdSet = rolePermissionDelegationMapper.selectByRoleId(role.getId()).stream()
                .map(RolePermissionDelegation::getPermissionId)
                .collect(Collectors.toSet());
        // The same set difference as in update. Example: stored {P1}, requested {P1,P2} gives add
        // {P2} and nothing to delete.
        Set<String> deleteIdList = new HashSet<>(dbIdSet);
        deleteIdList.removeAll(newIdSet);
        Set<String> addIdList = new HashSet<>(newIdSet);
        addIdList.removeAll(dbIdSet);

        if (TimiJava.isNotEmpty(deleteIdList)) {
            rolePermissionDelegationMapper.deleteByPermissionIdList(role.getId(), new ArrayList<>(deleteIdList));
        }

        if (TimiJava.isNotEmpty(addIdList)) {
            List<RolePermissionDelegation> delegationList = new ArrayList<>();
            long now = Time.now();

            for (String permissionId : addIdList) {
                RolePermissionDelegation delegation = new RolePermissionDelegation();
                delegation.setId(UUID.randomUUID().toString());
                delegation.setRoleId(role.getId());
                delegation.setPermissionId(permissionId);
                // Delegation rows record their creator, unlike the permission grant rows written
                // in create and update.
                delegation.setCreatedBy(loginUserId);
                delegation.setCreatedAt(now);
                delegationList.add(delegation);
            }
            rolePermissionDelegationMapper.createBatch(delegationList);
        }
        // The audit entry is written only if the add or delete set is non-empty.
        logRoleAuthorizationChange("USER_ROLE_DELEGATION_PERMISSION_UPDATE", loginUserId, role.getId(), addIdList, deleteIdList);
    }

    @Override
    public List<Role> listGrantableParentRole(String roleId) {
        String loginUserId = userLoginService.getRequireLoginUserId();
        Role targetRole = mapper.selectById(roleId);
        TimiException.required(targetRole, "not found role");
        boolean systemAdmin = authorizationScopeService.isSystemAdmin(loginUserId);
        // Manageable roles are gathered across every ModuleCode, so a candidate parent may belong
        // to a different module than the target.
        Set<String> manageableRoleIdSet = Arrays.stream(ModuleCode.values())
                .flatMap(moduleCode -> authorizationScopeService.listManageableRole(loginUserId, moduleCode).stream())
                .map(Role::getId)
                .collect(Collectors.toSet());
        // The operator's own roles and their descendants are also allowed as parents.
        Set<String> operatorRoleIdSet = listOperatorRoleId(loginUserId);

        // Reads every role. It drops the target and any role below it in the parentRoleId tree,
        // since either would form a cycle. Non-admins keep only roles they hold or manage. Results
        // are de-duplicated by id in selectAll order.
        return mapper.selectAll().stream()
                .filter(role -> !Objects.equals(role.getId(), targetRole.getId()))
                .filter(role -> !isManagementDescendant(targetRole.getId(), role.getId()))
                .filter(role -> systemAdmin
                        || operatorRoleIdSet.contains(role.getId())
                        || manageableRoleIdSet.contains(role.getId()))
                .collect(Collectors.toMap(
                        Role::getId,
                        Function.identity(),
                        (oldValue, newValue) -> oldValue,
                        LinkedHashMap::new
                ))
                .values()
                .stream()
                .toList();
    }

    @Override
    @Transactional("timiServerTransactionManager")
    public void updateRoleParent(Role role) {
        String loginUserId = userLoginService.getRequireLoginUserId();
        TimiException.required(role.getId(), "not found role.id");
        Role dbRole = mapper.selectById(role.getId());
        TimiException.required(dbRole, "not found role");
        // Only the parent id is copied onto a fresh Role, so the selective update cannot change
        // any other column. The stored row is read first so the log can record the old parent.
        authorizationBoundaryService.checkCanUpdateRoleParent(loginUserId, role.getId(), role.getParentRoleId());
        Role parentUpdate = new Role();
        parentUpdate.setId(role.getId());
        parentUpdate.setParentRoleId(role.getParentRoleId());
        mapper.updateSelective(parentUpdate);
        Logger logger = new Logger(
                Logger.Module.USER,
                Logger.Level.INFO,
                "USER_ROLE_PARENT_UPDATE"
        );
        logger.setUserId(loginUserId);
        // Example content: roleId=r1;oldParentRoleId=p0;newParentRoleId=p1. A missing parent is
        // formatted as the text null.
        logger.setContent("roleId=%s;oldParentRoleId=%s;newParentRoleId=%s".formatted(
                role.getId(),
                dbRole.getParentRoleId(),
                role.getParentRoleId()
        ));
        logger.setResult(role.getId());
        loggerService.createSync(logger);
    }

    @Override
    public List<String> listAllRoleIdIncludingChildren(Collection<String> idList) {
        // Delegates without a login user, unlike listPermissionByRoleId, which passes the login
        // user id.
        return roleHierarchyService.listAllRoleIdIncludingChildren(idList);
    }

    private void fillRoleDefault(Role role) {
        // Fills only absent values. An existing ownerId is kept, and an empty one becomes the
        // module code name, or null when the role has no module code.
        role.setBuiltin(TimiJava.defaultIfNull(role.getBuiltin(), false));
        role.setProtectedRole(TimiJava.defaultIfNull(role.getProtectedRole(), false));
        role.setOwnerType(TimiJava.defaultIfNull(role.getOwnerType(), AuthOwnerType.MODULE));
        role.setOwnerId(TimiJava.defaultIfEmpty(
                role.getOwnerId(),
                role.getModuleCode() == null ? null : role.getModuleCode().name()
        ));
    }

    private void fillRelationScope(RolePermissionInherit relation, Role childRole, String createdBy) {
        // A missing child leaves ownerType, ownerId and createdBy unset on the link.
        if (childRole == null) {
            return;
        }
        relation.setOwnerType(childRole.getOwnerType());
        relation.setOwnerId(childRole.getOwnerId());
        relation.setCreatedBy(createdBy);
    }

    private boolean canTouchRelation(String userId, Role parentRole, RolePermissionInherit relation) {
        // System admins may touch every link, so no resolver is consulted for them.
        if (authorizationScopeService.isSystemAdmin(userId)) {
            return true;
        }
        // For non-admins, a MODULE-owned link whose owner is the parent's own module is never
        // touchable. Such links can only be removed by a system admin.
        if (relation.getOwnerType() == AuthOwnerType.MODULE && parentRole != null
                && Objects.equals(relation.getOwnerId(), parentRole.getModuleCode().name())) {
            return false;
        }
        // Otherwise, the resolver registered for the parent's module decides whether the operator
        // may use the link's owner scope. If no resolver matches, the answer is false.
        ModuleResourceScopeResolver resolver = moduleResourceScopeResolverList.stream()
                .filter(item -> parentRole != null && parentRole.getModuleCode() == item.moduleCode())
                .findFirst()
                .orElse(null);
        return resolver != null && resolver.canUseOwnerScope(userId, relation.getOwnerType(), relation.getOwnerId());
    }

    private boolean isCoreDelegationRoot(Role role) {
        // True only for a CORE-module role whose code is SYSTEM or ADMIN. A null role gives false.
        return role != null
                && ModuleCode.CORE == role.getModuleCode()
                && (CoreRoleCode.SYSTEM.name().equals(role.getCode()) || CoreRoleCode.ADMIN.name().equals(role.getCode()));
    }

    private boolean isCoreAuthorizationPermission(Permission permission) {
        return permission != null && ModuleCode.CORE == permission.getModuleCode();
    }

    private Set<String> listOperatorGrantablePermissionId(String loginUserId, List<Permission> permissionList) {
        // Returns an empty set for an empty input without calling the scope service.
        if (TimiJava.isEmpty(permissionList)) {
            return Set.of();
        }
        // Asks the scope service once per distinct module among the given permissions and merges
        // the grantable ids. Ids outside those modules never appear.
        return permissionList.stream()
                .map(Permission::getModuleCode)
                .distinct()
                .flatMap(moduleCode -> authorizationScopeService.listGrantablePermission(loginUserId, moduleCode).stream())
                .map(Permission::getId)
                .collect(Collectors.toSet());
    }

    private Set<String> listRoleDirectGrantablePermissionId(String loginUserId, Role role) {
        boolean systemAdmin = authorizationScopeService.isSystemAdmin(loginUserId);
        // The same all-permissions shortcut as listGrantableDelegationPermission: system admin,
        // core root role, and no parent.
        if (systemAdmin && isCoreDelegationRoot(role) && TimiJava.isEmpty(role.getParentRoleId())) {
            return Arrays.stream(ModuleCode.values())
                    .flatMap(moduleCode -> permissionService.listByModuleCode(moduleCode).stream())
                    .map(Permission::getId)
                    .collect(Collectors.toSet());
        }
        // Any other role must have a parent, otherwise requiredTrue throws, because direct grants
        // are limited to what the parent delegates.
        TimiException.requiredTrue(
                TimiJava.isNotEmpty(role.getParentRoleId()),
                "目标角色缺少管理父级"
        );
        Set<String> parentDelegationPermissionIdSet = listDelegationParentPermissionId(role.getId());
        // A system admin gets the parent's full delegation set. Other operators get only the part
        // of it they may grant themselves. Example: parent delegates {P1,P2}, operator may grant
        // {P2,P3}, result {P2}.
        if (systemAdmin) {
            return parentDelegationPermissionIdSet;
        }
        List<Permission> parentDelegationPermissionList = listPermissionById(parentDelegationPermissionIdSet);
        Set<String> operatorGrantablePermissionIdSet = listOperatorGrantablePermissionId(loginUserId, parentDelegationPermissionList);
        return parentDelegationPermissionIdSet.stream()
                .filter(operatorGrantablePermissionIdSet::contains)
                .collect(Collectors.toSet());
    }

    private List<Permission> listPermissionById(Set<String> permissionIdSet) {
        // An empty id set returns at once, skipping the full permission scan.
        if (TimiJava.isEmpty(permissionIdSet)) {
            return List.of();
        }
        // Loads every permission of every module and keeps the requested ids. Unknown ids are
        // dropped, and the order follows ModuleCode order, then service order.
        return Arrays.stream(ModuleCode.values())
                .flatMap(moduleCode -> permissionService.listByModuleCode(moduleCode).stream())
                .filter(permission -> permissionIdSet.contains(permission.getId()))
                .toList();
    }

    private Set<String> listDelegationParentPermissionId(String roleId) {
        // Reads the role again and uses its parent's delegation permissions. A missing role or a
        // role without a parent gives an empty set.
        Role role = mapper.selectById(roleId);
        if (role == null || TimiJava.isEmpty(role.getParentRoleId())) {
            return Set.of();
        }
        return rolePermissionDelegationMapper.selectPermissionByRoleIdList(List.of(role.getParentRoleId()))
                .stream()
                .map(Permission::getId)
                .collect(Collectors.toSet());
    }

    private Set<String> listOperatorRoleId(String loginUserId) {
        // Collects the roles assigned to the operator. None gives an empty set. Otherwise the
        // result includes the descendants of those roles.
        List<String> roleIdList = userRoleMapper.selectByUserIdList(List.of(loginUserId)).stream()
                .map(UserRole::getRoleId)
                .toList();
        if (TimiJava.isEmpty(roleIdList)) {
            return Set.of();
        }
        return new HashSet<>(roleHierarchyService.listAllRoleIdIncludingChildren(loginUserId, roleIdList));
    }

    /**
     * Lists every base column the role-update check covers. Link lists and delegation ids are not
     * included, so a request with only those skips the base update.
     */
    private boolean hasRoleBaseField(Role role) {
        return role.getModuleCode() != null
                || role.getCode() != null
                || role.getNameLangId() != null
                || role.getDescription() != null
                || role.getBuiltin() != null
                || role.getProtectedRole() != null
                || role.getParentRoleId() != null
                || role.getOwnerType() != null
                || role.getOwnerId() != null
                || role.getCreatedBy() != null
                || role.getName() != null;
    }

    private void checkManageableRole(String loginUserId, Role role) {
        // Manageability is judged only within the role's own module.
        Set<String> manageableRoleIdSet = authorizationScopeService.listManageableRole(loginUserId, role.getModuleCode()).stream()
                .map(Role::getId)
                .collect(Collectors.toSet());
        TimiException.requiredTrue(manageableRoleIdSet.contains(role.getId()),
                "角色不在可管理范围内：%s".formatted(role.getCode()));
    }

    /**
     * Depth-first walk down the parentRoleId column, one query per visited role. It returns true
     * as soon as childRoleId is found at any depth below parentRoleId.
     */
    private boolean isManagementDescendant(String parentRoleId, String childRoleId) {
        List<Role> childRoleList = mapper.selectByParentRoleId(parentRoleId);
        for (Role childRole : childRoleList) {
            if (childRoleId.equals(childRole.getId()) || isManagementDescendant(childRole.getId(), childRoleId)) {
                return true;
            }
        }
        return false;
    }

    private void logRoleAuthorizationChange(
            String operation,
            String loginUserId,
            String roleId,
            Collection<String> addIdList,
            Collection<String> deleteIdList
    ) {
        // Nothing is logged when both sets are empty, so an update that changes nothing leaves no
        // entry.
        if (TimiJava.isEmpty(addIdList) && TimiJava.isEmpty(deleteIdList)) {
            return;
        }
        Logger logger = new Logger(
                Logger.Module.USER,
                Logger.Level.INFO,
                operation
        );
        logger.setUserId(loginUserId);
        // Example: add {p1,p2}, delete empty gives
        // roleId=r;addCount=2;deleteCount=0;addIdList=p1,p2;deleteIdList=. The order of joined ids
        // follows set iteration and is not fixed.
        logger.setContent("roleId=%s;addCount=%d;deleteCount=%d;addIdList=%s;deleteIdList=%s".formatted(
                roleId,
                TimiJava.isEmpty(addIdList) ? 0 : addIdList.size(),
                TimiJava.isEmpty(deleteIdList) ? 0 : deleteIdList.size(),
                TimiJava.isEmpty(addIdList) ? "" : String.join(",", addIdList),
                TimiJava.isEmpty(deleteIdList) ? "" : String.join(",", deleteIdList)
        ));
        logger.setResult(roleId);
        loggerService.createSync(logger);
    }

    private String relationKey(RolePermissionInherit relation) {
        // Builds the key used to compare stored links. A null owner type or owner id is formatted
        // as the text null.
        return "%s|%s|%s".formatted(relation.getChildRoleId(), relation.getOwnerType(), relation.getOwnerId());
    }

    /**
     * Builds the same key for a requested child from its current role row. An unknown child gives
     * "id|null|null", which can match a stored link that has no owner.
     */
    private String relationKey(String childRoleId, Role childRole) {
        return "%s|%s|%s".formatted(
                childRoleId,
                childRole == null ? null : childRole.getOwnerType(),
                childRole == null ? null : childRole.getOwnerId()
        );
    }

}
