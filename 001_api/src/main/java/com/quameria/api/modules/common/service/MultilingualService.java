/*
 * Stores multilingual text records. A default shortcut turns a single Simplified Chinese string
 * into a new record and returns its id.
 */
package com.quameria.api.modules.common.service;

import com.quameria.api.modules.common.entity.Multilingual;
import com.quameria.spring.service.BaseService;

import java.util.List;

/**
 * 多语言服务
 */
public interface MultilingualService extends BaseService<Multilingual, String> {

    /**
     * 创建多语言
     */
    default String create(String zhCN) {
        Multilingual multilingual = new Multilingual();
        multilingual.setZhCN(zhCN);
        // getId is read after the inherited create, so the id returned is whatever create left on
        // this entity.
        create(multilingual);
        return multilingual.getId();
    }

    /**
     * 仅当多语言值与范本值不同时才创建多语言
     */
    String createIfDifferent(String id, String zhCN);

    /**
     * 根据多个多语言 ID 查询多个多语言
     */
    List<Multilingual> listByIdList(List<String> ids);
}
