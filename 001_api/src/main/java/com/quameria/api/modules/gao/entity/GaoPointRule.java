/*
 * Models one points rule for a store and event: its lifecycle status, how it triggers, how points
 * are computed, a JSON condition tree, a Long validity window, a priority and an exclusive flag.
 */
package com.quameria.api.modules.gao.entity;

import com.fasterxml.jackson.databind.JsonNode;
import com.quameria.spring.entity.UUIDEntity;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Lombok builds getters, setters and toString, and equality that also compares the inherited
 * UUIDEntity fields because callSuper is true.
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode(callSuper = true)
public class GaoPointRule extends UUIDEntity {

  private String storeId;
  private String eventId;
  private String name;
  private Status status;
  private TriggerType triggerType;
  private PointMode pointMode;
  private Long pointValue;
  private JsonNode conditionJson;
  private Long beginAt;
  private Long endAt;
  private Integer priority;
  private Boolean exclusive;
  private String remark;

  public enum Status {

    DRAFT, ACTIVE, INACTIVE, DELETED

  }

  public enum TriggerType {

    EVERY_TIME, FIRST_TIME, AFTER_COUNT_EVERY_TIME, SOURCE_VALUE, CUSTOMER_EVENT_VALUE_TIER

  }

  public enum PointMode {

    FIXED, SOURCE_VALUE, TIER

  }

}
