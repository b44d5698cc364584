/*
 * Join row that assigns one role id to one user id.
 */
package com.quameria.api.modules.user.entity;

import com.quameria.spring.entity.UUIDEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 用户角色绑定
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class UserRole extends UUIDEntity {

    private String userId;
    private String roleId;
}
