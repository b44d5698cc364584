/*
 * Named place that carries a travelId reference; equality includes the inherited entity fields.
 */
package com.quameria.api.modules.journal.entity;

import com.quameria.spring.entity.UUIDEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 旅行地点
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class TravelLocation extends UUIDEntity {

    private String travelId;

    private String name;
}
