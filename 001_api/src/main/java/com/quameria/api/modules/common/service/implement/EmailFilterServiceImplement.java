/*
 * Serves EmailFilter records keyed by String ids through the generic entity operations of
 * AbstractEntityService, which does its database work through the mapper that mapper() returns.
 */
package com.quameria.api.modules.common.service.implement;

import com.quameria.api.modules.common.entity.EmailFilter;
import com.quameria.api.modules.common.mapper.EmailFilterMapper;
import com.quameria.api.modules.common.service.EmailFilterService;
import com.quameria.spring.mapper.BaseMapper;
import com.quameria.spring.service.AbstractEntityService;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * {@link EmailFilterService}
 *
 * @see com.quameria.api
 */
@Service
@AllArgsConstructor
public class EmailFilterServiceImplement extends AbstractEntityService<EmailFilter, String> implements EmailFilterService {

    private final EmailFilterMapper mapper;

    /**
     * The base class calls this hook to reach the injected EmailFilterMapper, so it needs no
     * repository of its own.
     */
    @Override
    protected BaseMapper<EmailFilter, String> mapper() {
        return mapper;
    }
}
