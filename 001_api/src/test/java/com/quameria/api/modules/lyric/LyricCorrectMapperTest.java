package com.quameria.api.modules.lyric;

import com.quameria.api.ApiTestBase;
import com.quameria.api.modules.lyric.entity.LyricCorrect;
import com.quameria.api.modules.lyric.mapper.LyricCorrectMapper;
import com.quameria.api.modules.lyric.service.LyricCorrectService;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.junit.jupiter.api.Assertions.assertNotNull;

/**
 * The lyric module starts with the program, and a correction request can be withdrawn by its UUID.
 */
class LyricCorrectMapperTest extends ApiTestBase {

    @Autowired
    private LyricCorrectService service;

    @Autowired
    private LyricCorrectMapper mapper;

    @Test
    void cancelCorrectRequestMarksTheRow() {
        LyricCorrect correct = new LyricCorrect();
        correct.setSong("song");
        correct.setSinger("singer");
        correct.setRequestIP("127.0.0.1");
        service.create(correct);
        mapper.cancelCorrectRequest(correct.getId());
        assertNotNull(jdbc.queryForObject("SELECT `cancel_at` FROM `lyric_correct` WHERE `id` = ?", Long.class, correct.getId()));
    }
}
