/*
 * Form data for a lyric correction: song, singer, data, an encoding name and the corrected lyric
 * file, each checked by Bean Validation.
 */
package com.quameria.api.modules.lyric.vo;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import lombok.Data;

import org.springframework.web.multipart.MultipartFile;

@Data
public class LyricCorrectRequest {

    /**
     * Carries no constraint, so it may be null.
     */
    private Long lyricId;
    /**
     * 歌名
     */
    @NotBlank
    private String song;
    /**
     * 歌手
     */
    @NotBlank
    private String singer;
    @NotBlank
    private String data;
    /**
     * 字幕编码
     */
    @NotBlank
    private String encode;
    /**
     * 修正歌词文件
     */
    @NotNull
    private MultipartFile file;
}
