/*
 * Links one tag to one business record of the given type; the @Transient tagIdList carries several
 * tag IDs at once, while tagId holds a single one.
 */
package com.quameria.api.modules.common.entity;

import com.quameria.spring.annotation.table.Transient;
import com.quameria.spring.entity.UUIDEntity;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 标签应用
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class TagApply extends UUIDEntity {

    protected BizType bizType;

    protected String bizId;

    protected String tagId;

    @Transient
    protected List<String> tagIdList;

    /**
     * 业务类型
     */
    public enum BizType {

        GAO_CUSTOMER,

        GAO_EVENT_RECORD
    }
}
