/*
 * Spring service backing mirror operations with the injected mapper. The inherited entity logic
 * reaches the mapper through mapper(), and list() queries it directly for every row.
 */
package com.quameria.api.modules.mirror.service.implement;

import com.quameria.api.modules.mirror.entity.Mirror;
import com.quameria.api.modules.mirror.mapper.MirrorMapper;
import com.quameria.api.modules.mirror.service.MirrorService;
import com.quameria.spring.mapper.BaseMapper;
import com.quameria.spring.service.AbstractEntityService;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class MirrorServiceImplement extends AbstractEntityService<Mirror, String> implements MirrorService {

    private final MirrorMapper mapper;

    @Override
    protected BaseMapper<Mirror, String> mapper() {
        return mapper;
    }

    @Override
    public List<Mirror> list() {
        // Nothing is filtered here, so callers receive records whatever their isEnable flag.
        return mapper.selectAll();
    }
}
