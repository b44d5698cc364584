/*
 * Serves UPS readings under /system/ups by handing requests to UpsService: the current status, and
 * a history over an optional time window.
 */
package com.quameria.api.modules.system.controller;

import com.quameria.api.modules.system.service.UpsService;
import com.quameria.api.modules.system.vo.ups.UpsHistoryView;
import com.quameria.api.modules.system.vo.ups.UpsStatusView;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * UPS 状态
 */
@RestController
@RequiredArgsConstructor
@RequestMapping("/system/ups")
public class UpsController {

    private final UpsService upsService;

    @GetMapping("/status")
    public UpsStatusView getStatus() {
        return upsService.getStatus();
    }

    @GetMapping("/history")
    public UpsHistoryView getHistory(@RequestParam(required = false) String window) {
        // When the window parameter is left out, null is passed to UpsService as is.
        return upsService.getHistory(window);
    }
}
