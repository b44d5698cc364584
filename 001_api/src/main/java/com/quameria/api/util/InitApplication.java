/*
 * Runs one-time startup tasks once the Spring context is ready. run finds every method declared on
 * this class by reflection and calls each one with no arguments, so adding a private no-argument
 * method here adds a startup step. The only such step now registers a tar.gz archive format with
 * JGit's ArchiveCommand.
 */
package com.quameria.api.util;

import com.quameria.api.modules.common.service.SettingService;

import java.lang.reflect.Method;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.eclipse.jgit.api.ArchiveCommand;
import org.eclipse.jgit.archive.TarFormat;
import org.eclipse.jgit.archive.TgzFormat;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Component;

/**
 * 初始化方法
 *
 */
@Slf4j
@Component
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
public class InitApplication implements ApplicationRunner {

    @Value("${spring.datasource.timiserver.jdbc-url}")
    private String jdbcURL;

    @Value("${spring.redis.host}")
    private String redisURL;

    @Value("${spring.redis.port}")
    private int redisPort;

    @Value("${spring.profiles.active}")
    private String env;

    @Value("${dev.lang}")
    private String devLang;

    private final SettingService settingService;

    private void initGitCommand() {
        // Registers the gzip-compressed tar format under the name tar.gz so JGit archive commands
        // can produce it.
        ArchiveCommand.registerFormat("tar.gz", new TgzFormat());
    }

    /**
     * 项目启动时执行本类中的 public 和 private 方法
     *
     * @param args 组成程序参数的 String 对象数组
     */
    @Override
    public void run(ApplicationArguments args) throws Exception {
        // getDeclaredMethods returns public and private methods in no particular order, so no step
        // may depend on another having run first.
        Method[] methods = this.getClass().getDeclaredMethods();
        for (Method m : methods) {
            // run is skipped because calling it would recurse. Names containing a dollar sign are
            // skipped too.
            if (m.getName().equals("run") || m.getName().contains("$")) {
                continue;
            }
            // setAccessible lets private steps be invoked. invoke(this) passes no arguments, so
            // each step must take none.
            m.setAccessible(true);
            m.invoke(this);
        }
    }
}
