/*
 * Provides the generic entity service for Travel by returning the injected TravelMapper from
 * mapper(), which the inherited operations use to reach storage. The @Lazy constructor makes
 * Spring pass in a proxy that resolves the mapper only on first use.
 */
package com.quameria.api.modules.journal.service.implement;

import com.quameria.api.modules.journal.entity.Travel;
import com.quameria.api.modules.journal.mapper.TravelMapper;
import com.quameria.api.modules.journal.service.TravelService;
import com.quameria.spring.mapper.BaseMapper;
import com.quameria.spring.service.AbstractEntityService;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor(onConstructor_ = @Lazy)
public class TravelServiceImplement extends AbstractEntityService<Travel, String> implements TravelService {

    private final TravelMapper mapper;

    @Override
    protected BaseMapper<Travel, String> mapper() {
        return mapper;
    }
}
