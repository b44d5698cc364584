/*
 * One calendar day of a store, held as a yyyyMMdd integer and marked open or closed; open days
 * carry a business day number and closed days a reason.
 */
package com.quameria.api.modules.gao.entity;

import com.quameria.spring.entity.UUIDEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * GAO 门店营业日
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class GaoStoreBusinessDay extends UUIDEntity {

    /** 门店 ID */
    private String storeId;
    /** 日期，yyyyMMdd */
    private Integer dateValue;
    /** 状态 */
    private Status status;
    /** 营业日编号，休息日为空 */
    private Long businessDayNo;
    /** 休息原因 */
    private String reason;

    public enum Status {

        /** 营业 */
        OPEN,

        /** 休息 */
        CLOSED
    }
}
