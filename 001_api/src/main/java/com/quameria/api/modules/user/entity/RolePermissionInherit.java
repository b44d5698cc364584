/*
 * Links a parent role to a child role, scoped to an owner and recorded with its creator.
 */
package com.quameria.api.modules.user.entity;

import com.quameria.api.modules.user.bean.AuthOwnerType;
import com.quameria.spring.entity.UUIDEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 角色权限继承：父角色持有者同时获得子角色的权限
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class RolePermissionInherit extends UUIDEntity {

    private String parentRoleId;
    private String childRoleId;
    /**
     * The owner type and id pair scopes this inheritance link to one owner.
     */
    private AuthOwnerType ownerType;
    private String ownerId;
    private String createdBy;
}
