package com.quameria.api.modules.lyric.vo;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import lombok.Data;

/**
 * 搜索歌词请求
 *
 */
@Data
public class LyricRequest {

    /**
     * 歌名
     */
    @NotBlank(message = "lyric.song.empty")
    private String song;
    /**
     * 歌手
     */
    @NotBlank(message = "lyric.singer.empty")
    private String singer;
    /**
     * 总时长
     */
    @Min(value = 0, message = "lyric.tl.min")
    @NotNull(message = "lyric.tl.empty")
    private Integer tl;
}
