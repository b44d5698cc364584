package com.quameria.api.modules.common.entity;

import com.quameria.spring.annotation.table.Transient;
import com.quameria.spring.entity.UUIDEntity;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 数据字典
 *
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class DataDict extends UUIDEntity {

    /**
     * 业务类型
     */
    private String bizType;

    /**
     * 状态编码
     */
    private String code;

    /**
     * 父级编码
     */
    private String parentCode;

    /**
     * 多语言 Id
     */
    private String nameLangId;

    /**
     * 状态名称
     */
    @Transient
    protected String name;

    /**
     * 英文 Uppercase
     */
    @Transient
    protected String searchName;

    /**
     * 中文
     */
    @Transient
    protected String zhCN;

    /**
     * 选项
     */
    @Transient
    protected List<DataDictOption> dataDictOptionList;

}
