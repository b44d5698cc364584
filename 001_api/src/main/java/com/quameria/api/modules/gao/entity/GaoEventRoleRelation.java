/*
 * Pairs one event type ID with one role code per instance, and equality also covers the inherited
 * UUIDEntity fields.
 */
package com.quameria.api.modules.gao.entity;

import com.quameria.spring.entity.UUIDEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class GaoEventRoleRelation extends UUIDEntity {

    /** 事件 ID */
    private String eventId;
    /** 角色码 */
    private String roleCode;
}
