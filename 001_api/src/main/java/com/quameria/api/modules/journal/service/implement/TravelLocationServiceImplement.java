/*
 * Provides the generic entity service for TravelLocation by returning the injected
 * TravelLocationMapper from mapper(), which the inherited operations use to reach storage. Because
 * the constructor is marked @Lazy, Spring passes in a lazy proxy that resolves the real mapper on
 * first use rather than at construction.
 */
package com.quameria.api.modules.journal.service.implement;

import com.quameria.api.modules.journal.entity.TravelLocation;
import com.quameria.api.modules.journal.mapper.TravelLocationMapper;
import com.quameria.api.modules.journal.service.TravelLocationService;
import com.quameria.spring.mapper.BaseMapper;
import com.quameria.spring.service.AbstractEntityService;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor(onConstructor_ = @Lazy)
public class TravelLocationServiceImplement extends AbstractEntityService<TravelLocation, String> implements TravelLocationService {

    private final TravelLocationMapper mapper;

    @Override
    protected BaseMapper<TravelLocation, String> mapper() {
        return mapper;
    }
}
