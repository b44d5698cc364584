/*
 * Publishes a shared, initially empty map of lyric entries as the allLyric bean, and runs at
 * startup as a CommandLineRunner whose run body is empty.
 */
package com.quameria.api.modules.lyric.util;

import com.quameria.api.modules.lyric.service.LyricService;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.CommandLineRunner;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * 初始化歌曲搜索
 *
 */
@Component
public class InitLyricSearch implements CommandLineRunner {

    @Lazy
    @Autowired
    private LyricService service;

    private final Map<Long, String> allLyric = new HashMap<>();

    @Override
    public void run(String... args) throws Exception {

    }

    @Bean("allLyric")
    public Map<Long, String> getAllLyric() {
        return allLyric;
    }
}
