/*
 * Base for entities with a String primary key that is also shown in the Public JSON view. Being
 * Destroyable, subclasses may be hard-deleted, and an insert fills the id (see
 * BaseSQLProviderTest).
 */
package com.quameria.spring.entity;

import com.fasterxml.jackson.annotation.JsonView;
import com.quameria.spring.annotation.table.AutoUUID;
import com.quameria.spring.annotation.table.Id;
import com.quameria.spring.util.ResponseView;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * UUID 主键实体
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class UUIDEntity extends BaseEntity implements IDEntity<String>, Destroyable {

    @Id
    @AutoUUID
    @JsonView(ResponseView.Public.class)
    protected String id;
}
