/*
 * Maps POST /fmc/server/report to a handler that takes no parameters and returns void, so the
 * response carries no body.
 */
package com.quameria.api.modules.forevermc.controller;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@Validated
@RestController
@RequestMapping("/fmc/server")
@RequiredArgsConstructor
public class ServerController {

    @PostMapping("/report")
    public void report() {

    }
}
