/*
 * Spring service for lyric correction requests. Its entity operations come from
 * AbstractEntityService, which reaches the lyric_correct table through the mapper returned by
 * mapper(). It adds no methods of its own.
 */
package com.quameria.api.modules.lyric.service.implement;

import com.quameria.api.modules.common.service.AttachmentService;
import com.quameria.api.modules.lyric.entity.LyricCorrect;
import com.quameria.api.modules.lyric.mapper.LyricCorrectMapper;
import com.quameria.api.modules.lyric.service.LyricCorrectService;
import com.quameria.api.modules.user.service.UserService;
import com.quameria.spring.mapper.BaseMapper;
import com.quameria.spring.service.AbstractEntityService;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * 歌词修正请求
 *
 */
@Slf4j
@Service
@AllArgsConstructor
public class LyricCorrectServiceImplement extends AbstractEntityService<LyricCorrect, String> implements LyricCorrectService {

    /**
     * Every final field is set by the Lombok all-arguments constructor, which Spring uses for
     * injection.
     */
    private final UserService userService;
    private final AttachmentService attachmentService;

    // Mapper

    private final LyricCorrectMapper mapper;

    /**
     * Hands the base class the mapper that all its inherited operations run against.
     */
    @Override
    protected BaseMapper<LyricCorrect, String> mapper() {
        return mapper;
    }
}
