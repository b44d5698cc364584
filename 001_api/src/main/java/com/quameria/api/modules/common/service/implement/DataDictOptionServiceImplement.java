/*
 * Gives data dictionary options their entity service by handing the shared AbstractEntityService
 * base class this mapper; all create, read, update and delete behaviour comes from that base class
 * working through mapper().
 */
package com.quameria.api.modules.common.service.implement;

import com.quameria.api.modules.common.entity.DataDictOption;
import com.quameria.api.modules.common.mapper.DataDictOptionMapper;
import com.quameria.api.modules.common.service.DataDictOptionService;
import com.quameria.spring.mapper.BaseMapper;
import com.quameria.spring.service.AbstractEntityService;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * 数据字典选项 服务实现
 *
 */
@Service
@AllArgsConstructor
public class DataDictOptionServiceImplement extends AbstractEntityService<DataDictOption, String> implements DataDictOptionService {

    private final DataDictOptionMapper mapper;

    /**
     * 获取 Mapper
     *
     * @return BaseMapper
     */
    @Override
    protected BaseMapper<DataDictOption, String> mapper() {
        return mapper;
    }

}
