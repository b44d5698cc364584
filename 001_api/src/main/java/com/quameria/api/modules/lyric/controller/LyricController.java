/*
 * Spring REST controller rooted at /lyric. Lombok's RequiredArgsConstructor builds a constructor
 * from the final service fields, and Spring supplies user, lyric and lyric-correction services
 * through it.
 */
package com.quameria.api.modules.lyric.controller;

import com.quameria.api.modules.lyric.service.LyricCorrectService;
import com.quameria.api.modules.lyric.service.LyricService;
import com.quameria.api.modules.user.service.UserService;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 歌词控制器
 */
@Slf4j
@RequiredArgsConstructor
@RestController
@RequestMapping("/lyric")
public class LyricController {

    /**
     * Only final fields enter the generated constructor, so dropping final on these would leave
     * them unset.
     */
    private final UserService userService;
    private final LyricService service;
    private final LyricCorrectService correctService;
}
