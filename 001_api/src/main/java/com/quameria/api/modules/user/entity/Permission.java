/*
 * Permission record: a code under a module, a language id for its display name, builtin and
 * protected flags, and the owner it belongs to.
 */
package com.quameria.api.modules.user.entity;

import com.quameria.api.annotation.MultilingualField;
import com.quameria.api.bean.ModuleCode;
import com.quameria.api.modules.user.bean.AuthOwnerType;
import com.quameria.spring.annotation.table.Transient;
import com.quameria.spring.entity.UUIDEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 权限
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class Permission extends UUIDEntity {

    private ModuleCode moduleCode;
    private String code;
    private String nameLangId;
    /**
     * Both flags are boxed Booleans, so null is possible besides true and false.
     */
    private Boolean builtin;
    private Boolean protectedPermission;
    /**
     * The owner type and id pair says whom the permission belongs to.
     */
    private AuthOwnerType ownerType;
    private String ownerId;

    /** 名称，由 nameLangId 多语言回填，不落库 */
    @Transient
    @MultilingualField("nameLangId")
    private String name;
}
