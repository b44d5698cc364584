package com.quameria.api.modules.common.service;

import com.quameria.api.modules.common.entity.DataDictOption;
import com.quameria.spring.service.BaseService;

/**
 * 字典选项服务
 */
public interface DataDictOptionService extends BaseService<DataDictOption, String> {

}
