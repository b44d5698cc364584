/*
 * Serves DataDict records keyed by String ids through the generic entity operations of
 * AbstractEntityService, which does its database work through the mapper that mapper() returns.
 */
package com.quameria.api.modules.common.service.implement;

import com.quameria.api.modules.common.entity.DataDict;
import com.quameria.api.modules.common.mapper.DataDictMapper;
import com.quameria.api.modules.common.service.DataDictService;
import com.quameria.spring.mapper.BaseMapper;
import com.quameria.spring.service.AbstractEntityService;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * {@link DataDictService}
 *
 * @see com.quameria.api
 */
@Service
@AllArgsConstructor
public class DataDictServiceImplement extends AbstractEntityService<DataDict, String> implements DataDictService {

    private final DataDictMapper mapper;

    /**
     * The base class calls this hook to reach the injected DataDictMapper, so it needs no
     * repository of its own.
     */
    @Override
    protected BaseMapper<DataDict, String> mapper() {
        return mapper;
    }
}
