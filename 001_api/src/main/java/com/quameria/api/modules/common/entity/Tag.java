/*
 * A general tag owned by the record named by its owner type and ID, with its display name stored
 * as a language entry ID.
 */
package com.quameria.api.modules.common.entity;

import com.quameria.api.annotation.MultilingualField;
import com.quameria.spring.annotation.table.Transient;
import com.quameria.spring.entity.UUIDEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 通用标签实体
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class Tag extends UUIDEntity {

    protected OwnerType ownerType;
    protected String ownerId;
    protected String nameLangId;

    /**
     * Not stored. It is filled from the text that nameLangId refers to, as the MultilingualField
     * annotation declares.
     */
    @Transient
    @MultilingualField("nameLangId")
    protected String name;

    @Transient
    protected String zhCN;

    public enum OwnerType {
        GAO_STORE
    }
}
