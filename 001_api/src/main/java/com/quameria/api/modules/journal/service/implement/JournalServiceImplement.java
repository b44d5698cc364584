/*
 * Provides the generic entity service for Journal by handing it the JournalMapper. Every operation
 * inherited from AbstractEntityService reaches storage through mapper(), which returns the
 * injected mapper.
 */
package com.quameria.api.modules.journal.service.implement;

import com.quameria.api.modules.journal.entity.Journal;
import com.quameria.api.modules.journal.mapper.JournalMapper;
import com.quameria.api.modules.journal.service.JournalService;
import com.quameria.spring.mapper.BaseMapper;
import com.quameria.spring.service.AbstractEntityService;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class JournalServiceImplement extends AbstractEntityService<Journal, String> implements JournalService {

    /**
     * Set through the constructor that Lombok generates.
     */
    private final JournalMapper mapper;

    @Override
    protected BaseMapper<Journal, String> mapper() {
        return mapper;
    }
}
