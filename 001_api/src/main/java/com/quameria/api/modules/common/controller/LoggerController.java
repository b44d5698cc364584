/*
 * Accepts log records posted as JSON and stores them through LoggerService, after bean validation,
 * on a route guarded by @RequiredToken.
 */
package com.quameria.api.modules.common.controller;

import com.quameria.api.modules.system.entity.Logger;
import com.quameria.api.modules.system.service.LoggerService;
import com.quameria.spring.annotation.AOPLog;
import com.quameria.spring.annotation.RequiredToken;

import jakarta.validation.Valid;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RequiredArgsConstructor
@RestController
@RequestMapping("/log")
public class LoggerController {

    /**
     * Stores the validated Logger entity; no fields are changed here.
     */
    private final LoggerService service;

    /**
     * 创建日志
     */
    @AOPLog
    @RequiredToken
    @PostMapping("/create")
    public void create(@Valid @RequestBody Logger logger) {
        // The body is validated by @Valid before this call, so a Logger that fails its constraints
        // never reaches the service.
        service.create(logger);
    }
}
