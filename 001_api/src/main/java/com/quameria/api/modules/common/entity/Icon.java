package com.quameria.api.modules.common.entity;

import com.quameria.spring.entity.UUIDEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 图标库
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class Icon extends UUIDEntity {

    /**
     * 名字
     */
    private String name;

    /**
     * Unicode
     */
    private String unicode;

    /**
     * SVG
     */
    private String svg;
}
