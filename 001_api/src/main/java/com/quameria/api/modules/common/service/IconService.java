package com.quameria.api.modules.common.service;

import com.quameria.api.modules.common.entity.Icon;
import com.quameria.spring.service.PageableService;

import java.util.List;
import java.util.Map;

/**
 * 图标服务
 */
public interface IconService extends PageableService<Icon> {

    /**
     * Lists icon names. mapSvg uses these same names as its keys.
     */
    List<String> listName();

    /**
     * 生成 svg 数据，name 为 key
     */
    Map<String, String> mapSvg();

    /**
     * 取图标 Unicode 映射
     */
    Map<String, String> mapUnicode();

    /**
     * 生成 ttf 字体文件
     */
    byte[] exportTtf();
}
