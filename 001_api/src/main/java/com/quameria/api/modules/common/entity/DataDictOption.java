package com.quameria.api.modules.common.entity;

import com.quameria.spring.annotation.table.Transient;
import com.quameria.spring.entity.UUIDEntity;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 字典项
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class DataDictOption extends UUIDEntity {

    /**
     * 字典 ID
     */
    private String dictId;

    /**
     * 值
     */
    private String valueCode;

    /**
     * 父亲值
     */
    private String valueParentCode;

    /**
     * 语言 ID
     */
    private String valueLangId;

    // --- Transient ---

    /**
     * 值
     */
    @Transient
    protected String value;

    /**
     * 中文 (中国) 内容
     */
    @Transient
    protected String zhCN;

    /**
     * 搜索用字符
     */
    @Transient
    protected String searchValue;

    /**
     * 字典
     */
    @Transient
    protected DataDict dataDict;

    /**
     * 字典项设置
     */
    @Transient
    protected List<Setting> settingList;
}
