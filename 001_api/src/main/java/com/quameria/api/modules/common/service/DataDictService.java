package com.quameria.api.modules.common.service;

import com.quameria.api.modules.common.entity.DataDict;
import com.quameria.spring.service.BaseService;

/**
 * 字典服务
 */
public interface DataDictService extends BaseService<DataDict, String> {

}
