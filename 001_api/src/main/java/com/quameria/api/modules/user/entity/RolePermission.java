/*
 * Join row linking one role id to one permission id.
 */
package com.quameria.api.modules.user.entity;

import com.quameria.spring.entity.UUIDEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 角色直接持有的权限
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class RolePermission extends UUIDEntity {

    private String roleId;
    private String permissionId;
}
