/*
 * Describes a paged query: index and size come from BasePage, with equality and fuzzy-match
 * example objects. Multiple properties are combined by AND for equality and OR for fuzzy matches
 * by default, and orderMap keeps its sort priority in insertion order.
 */
package com.synetro.service.sdk.bean;

import com.quameria.java.bean.BasePage;

import java.util.LinkedHashMap;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * 分页
 */
@EqualsAndHashCode(callSuper = true)
@Data
@NoArgsConstructor
public class Page<T> extends BasePage {

    /**
     * 等于查询实例
     */
    protected T equalsExample;

    /**
     * 模糊查询实例
     */
    protected T likesExample;

    /**
     * 等于查询时多属性逻辑
     */
    protected Logic equalsLogic = Logic.AND;

    /**
     * 模糊查询时多属性逻辑
     */
    protected Logic likesLogic = Logic.OR;

    /**
     * 排序属性，顺序决定排序优先级
     */
    protected LinkedHashMap<String, OrderType> orderMap;

    /**
     * 排序类型
     */
    public enum OrderType {

        ASC,
        DESC

    }

    public Page(int index, int size) {
        super(index, size);
    }

    /**
     * Index is zero-based in this formula: index 2 with size 20 gives offset 40.
     */
    public long getOffset() {
        return index * size;
    }

    public long getLimit() {
        return size;
    }

}
