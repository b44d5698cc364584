package com.quameria.api.modules.gao.vo;

import com.quameria.api.modules.gao.entity.GaoPointLedger;
import com.quameria.java.bean.BasePage;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * 积分流水分页请求
 */
@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
@ToString
public class GaoPointLedgerPage extends BasePage {

    /** 门店 ID */
    private String storeId;

    /** 客户 ID */
    private String customerId;

    /** 积分账户 ID */
    private String accountId;

    /** 变动类型 */
    private GaoPointLedger.ChangeType changeType;

    /** 开始时间，毫秒时间戳 */
    private Long beginAt;

    /** 结束时间，毫秒时间戳 */
    private Long endAt;
}
