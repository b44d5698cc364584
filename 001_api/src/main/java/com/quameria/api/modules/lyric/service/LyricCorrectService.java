package com.quameria.api.modules.lyric.service;

import com.quameria.api.modules.lyric.entity.LyricCorrect;
import com.quameria.spring.service.CreatableService;

/**
 * 歌词修正请求
 *
 */
public interface LyricCorrectService extends CreatableService<LyricCorrect> {


}
