package com.quameria.api.modules.gao.entity;

import com.fasterxml.jackson.databind.JsonNode;
import com.quameria.spring.annotation.table.Transient;
import com.quameria.spring.entity.UUIDEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * GAO 积分流水，只追加
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class GaoPointLedger extends UUIDEntity {

    /** 积分账户 ID */
    private String accountId;
    /** 门店 ID */
    private String storeId;
    /** 顾客 ID */
    private String customerId;
    /** 变动类型 */
    private ChangeType changeType;
    /** 变动方向 */
    private Direction direction;
    /** 有符号积分变化值 */
    private Long pointDelta;
    /** 变动前余额 */
    private Long balanceBefore;
    /** 变动后余额 */
    private Long balanceAfter;
    /** 积分规则 ID */
    private String ruleId;
    /** 事件 ID */
    private String eventId;
    /** 事件记录 ID */
    private String eventRecordId;
    /** 来源快照 */
    private JsonNode sourcePayload;
    /** 幂等键 */
    private String idempotencyKey;
    /** 备注 */
    private String remark;
    /** 操作人用户 ID */
    private String operatorUserId;
    /** 发生时间，毫秒时间戳 */
    private Long occurredAt;

    /** 顾客 */
    @Transient
    private GaoCustomer customer;

    public enum ChangeType {

        /** 获得 */
        EARN,

        /** 撤销 */
        REVOKE,

        /** 人工调整 */
        ADJUST
    }

    public enum Direction {

        /** 增加 */
        INCREASE,

        /** 减少 */
        DECREASE
    }
}
