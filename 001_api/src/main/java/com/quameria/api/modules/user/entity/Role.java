/*
 * Holds a role record: the owning module, code, name language id, builtin and protected flags,
 * parent id, owner type and id, and creator. Transient fields hold the resolved name, permissions,
 * delegated permissions, the parent and child roles, and their id sets.
 */
package com.quameria.api.modules.user.entity;

import com.quameria.api.annotation.MultilingualField;
import com.quameria.api.bean.ModuleCode;
import com.quameria.api.modules.user.bean.AuthOwnerType;
import com.quameria.spring.annotation.table.Transient;
import com.quameria.spring.entity.UUIDEntity;

import java.util.List;
import java.util.Set;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 角色
 *
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class Role extends UUIDEntity {

    private ModuleCode moduleCode;
    private String code;
    private String nameLangId;
    private String description;
    private Boolean builtin;
    private Boolean protectedRole;
    private String parentRoleId;
    private AuthOwnerType ownerType;
    private String ownerId;
    private String createdBy;

    /**
     * Linked by its annotation to the nameLangId field above; this field and those below are all
     * marked Transient.
     */
    @Transient
    @MultilingualField("nameLangId")
    private String name;
    @Transient
    protected List<Permission> permissionList;
    @Transient
    protected List<Permission> allPermissionList;
    @Transient
    protected List<Role> childRoleList;
    @Transient
    protected Role parentRole;
    @Transient
    protected List<Permission> delegationPermissionList;
    /**
     * The three id collections are Sets despite their names, so each id appears at most once.
     */
    @Transient
    protected Set<String> permissionIdList;
    @Transient
    protected Set<String> childRoleIdList;
    @Transient
    protected Set<String> delegationPermissionIdList;
}
