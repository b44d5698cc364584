/*
 * Carries a paged query's criteria: one example entity for equality matching, one for fuzzy
 * matching, the logic joining each set of conditions, and the sort rules. addOrder is the only
 * method, and it adds sort rules one at a time.
 */
package com.quameria.spring.bean;

import com.quameria.java.TimiJava;
import com.quameria.java.bean.BasePage;
import com.quameria.spring.mapper.BaseMapper;
import com.quameria.utils.Text;

import java.util.LinkedHashMap;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * 请求分页
 */
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class Page<T> extends BasePage {

    /**
     * 均等匹配实体参数
     */
    protected T equalsExample;

    /**
     * 模糊匹配实体参数
     */
    protected T likesExample;

    /**
     * 均等匹配实体逻辑（多个值时）
     */
    protected Logic equalsLogic = Logic.AND;

    /**
     * 模糊匹配实体逻辑（多个值时）
     */
    protected Logic likesLogic = Logic.OR;

    /**
     * 插序排序规则
     */
    protected LinkedHashMap<String, BaseMapper.OrderType> orderMap;

    /**
     * 添加排序规则
     *
     * @param field 字段
     * @param orderType 排序
     */
    public void addOrder(String field, BaseMapper.OrderType orderType) {
        // The map is kept across calls, so orders from earlier addOrder calls stay in place.
        this.orderMap = TimiJava.defaultIfNull(orderMap, new LinkedHashMap<>());
        // Sorting follows the order of the calls. Adding a field again replaces its order type but
        // keeps its first position.
        orderMap.put(Text.camelCase2underscore(field), orderType);
    }
}
