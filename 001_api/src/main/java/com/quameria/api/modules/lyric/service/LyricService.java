package com.quameria.api.modules.lyric.service;

import com.quameria.api.modules.lyric.entity.Lyric;
import com.quameria.spring.service.BaseService;

/**
 * 歌词
 *
 * @see LyricServiceImplement
 */
public interface LyricService extends BaseService<Lyric, String> {


}
