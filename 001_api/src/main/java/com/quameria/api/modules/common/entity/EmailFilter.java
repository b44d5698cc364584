package com.quameria.api.modules.common.entity;

import com.quameria.spring.entity.UUIDEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 邮箱过滤
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class EmailFilter extends UUIDEntity {

    /** 邮箱或域名规则 */
    protected String rule;
}
