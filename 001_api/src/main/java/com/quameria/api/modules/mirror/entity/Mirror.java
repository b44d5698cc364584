/*
 * Mirror record whose data field holds free-form JSON, served as is by the name lookup. Lombok
 * equality also compares the inherited UUID entity fields.
 */
package com.quameria.api.modules.mirror.entity;

import com.fasterxml.jackson.databind.JsonNode;
import com.quameria.spring.entity.UUIDEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class Mirror extends UUIDEntity {

    protected String bean;
    protected String name;
    protected JsonNode data;
    protected int period;
    protected Long lastSyncAt;
    protected boolean isEnable;

}
