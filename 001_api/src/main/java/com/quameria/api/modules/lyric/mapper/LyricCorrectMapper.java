/*
 * Stores lyric correction requests and can mark one as cancelled by recording when it was
 * cancelled.
 */
package com.quameria.api.modules.lyric.mapper;

import com.quameria.api.modules.lyric.entity.LyricCorrect;
import com.quameria.spring.mapper.BaseMapper;

import org.apache.ibatis.annotations.Update;

public interface LyricCorrectMapper extends BaseMapper<LyricCorrect, String> {

    /**
     * Stamps cancel_at with the current time in epoch milliseconds.
     */
    @Update("UPDATE lyric_correct SET cancel_at = FLOOR(UNIX_TIMESTAMP(NOW(3)) * 1000) WHERE id = #{id}")
    void cancelCorrectRequest(String id);
}
