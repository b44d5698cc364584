/*
 * Keeps a customer's current point balance at one store, with running totals of earned, revoked
 * and adjusted points and a version number. Equality also compares the inherited UUIDEntity
 * fields.
 */
package com.quameria.api.modules.gao.entity;

import com.quameria.spring.entity.UUIDEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class GaoPointAccount extends UUIDEntity {

    /** 店铺 ID */
    private String storeId;
    /** 顾客 ID */
    private String customerId;
    /** 当前积分余额 */
    private Long balance;
    /** 累计发生积分 */
    private Long totalEarned;
    /** 累计撤销积分 */
    private Long totalRevoked;
    /** 累计调整积分 */
    private Long totalAdjusted;
    /** 版本号 */
    private Long version;
}
