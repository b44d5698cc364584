/*
 * Reports server status under /system/server by handing requests to StatusService: a current
 * snapshot, and a history over a time window. Each can be narrowed by an optional metrics
 * parameter. Parameters left out of the query arrive as null and are passed on unchanged.
 */
package com.quameria.api.modules.system.controller;

import com.quameria.api.modules.common.service.AttachmentService;
import com.quameria.api.modules.system.service.StatusService;
import com.quameria.api.modules.system.vo.SystemStatusHistoryView;
import com.quameria.api.modules.system.vo.SystemStatusSnapshotView;

import java.util.concurrent.Semaphore;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 系统状态与操作
 */
@Slf4j
@RestController
@RequiredArgsConstructor
@RequestMapping("/system/server")
public class SystemController {

    private final StatusService statusService;
    private final AttachmentService attachmentService;

    /**
     * Each semaphore starts with a single permit, so only one holder at a time can own it.
     */
    private final Semaphore updateSemaphore = new Semaphore(1);
    private final Semaphore rebootSemaphore = new Semaphore(1);
    private final Semaphore restoreSemaphore = new Semaphore(1);

    /**
     * 服务器状态
     *
     * @return 服务器状态
     */
    @GetMapping("/status")
    public SystemStatusSnapshotView getStatus(@RequestParam(required = false) String metrics) {
        return statusService.getStatus(metrics);
    }

    /**
     * window and metrics are independent of each other: either, both or neither may be sent.
     */
    @GetMapping("/status/history")
    public SystemStatusHistoryView getStatusHistory(
        @RequestParam(required = false) String window,
        @RequestParam(required = false) String metrics
    ) {
        return statusService.getStatusHistory(window, metrics);
    }

}
