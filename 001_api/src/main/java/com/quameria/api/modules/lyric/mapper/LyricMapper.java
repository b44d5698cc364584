package com.quameria.api.modules.lyric.mapper;

import com.quameria.api.modules.lyric.entity.Lyric;
import com.quameria.spring.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Select;

public interface LyricMapper extends BaseMapper<Lyric, String> {

    /**
     * Matches when both fields contain the given text. LIMIT 1 keeps one row, or null when none
     * match.
     */
    @Select("SELECT * FROM lyric WHERE song LIKE CONCAT('%', #{song}, '%') AND singer LIKE CONCAT('%', #{singer}, '%') LIMIT 1")
    Lyric selectBySong(String song, String singer);

    /**
     * Loads only id, song and singer, so other fields stay unset.
     */
    @Select("SELECT id, song, singer FROM lyric WHERE deleted_at IS NULL")
    List<Lyric> listAll4Simple();
}
