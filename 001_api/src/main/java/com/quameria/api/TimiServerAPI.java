/*
 * Starts the Spring Boot application, scanning the api and spring packages for components. Before
 * launch it writes the default application.yml and logback.xml into a config directory under the
 * working directory if they are missing. As an ApplicationContextAware bean it also publishes the
 * Spring context through a static field.
 */
package com.quameria.api;

import com.quameria.io.IO;
import com.quameria.utils.OS;

import jakarta.validation.constraints.NotNull;

import java.io.File;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.BeansException;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.transaction.annotation.EnableTransactionManagement;

@SpringBootApplication(scanBasePackages = {
        "com.quameria.api",
        "com.quameria.spring"
})
@EnableTransactionManagement
@Slf4j
public class TimiServerAPI implements OS.FileSystem, ApplicationContextAware {

    // Null until Spring calls setApplicationContext during startup, so static readers must not use
    // it before the context is built.
    public static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(@NotNull ApplicationContext applicationContext) throws BeansException {
        TimiServerAPI.applicationContext = applicationContext;
    }

    public static void main(String[] args) {
        try {
            // SEP comes from OS.FileSystem. A file is copied from resources only when it is
            // absent, so edits made on disk survive restarts.
            File config = new File("config" + SEP + "application.yml");
            if (!config.exists()) {
                IO.resourceToDisk(TimiServerAPI.class, "application_export.yml", config.getAbsolutePath());
            }
            File logback = new File("config" + SEP + "logback.xml");
            if (!logback.exists()) {
                IO.resourceToDisk(TimiServerAPI.class, "logback.xml", logback.getAbsolutePath());
            }
            SpringApplication.run(TimiServerAPI.class, args);
        } catch (Exception e) {
            // Startup failures are logged and the process exits with an error status.
            log.error("launch error", e);
            System.exit(1);
        }
    }
}
