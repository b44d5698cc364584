/*
 * Join row for a permission a role may grant to others, with the id of whoever created the row.
 */
package com.quameria.api.modules.user.entity;

import com.quameria.spring.entity.UUIDEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 角色可向下授予的权限
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class RolePermissionDelegation extends UUIDEntity {

    private String roleId;
    private String permissionId;
    private String createdBy;
}
