/*
 * Exposes HTTP endpoints under /system/task that create tasks and steer them by UUID through
 * AsyncTaskService. A client creates a task (here only the debug task) and gets its id back. It
 * then polls detail or list and calls start, pause or interrupt with that id. Apart from building
 * the debug task, every handler passes straight through to the service, which keeps the tasks that
 * later calls look up.
 */
package com.quameria.api.modules.system.controller;

import com.quameria.api.modules.system.service.AsyncTaskService;
import com.quameria.api.modules.system.service.implement.AbstractAsyncTask;
import com.quameria.api.modules.system.task.async.DebugAsyncTask;
import com.quameria.api.modules.system.vo.AsyncTaskView;
import com.quameria.spring.annotation.AOPLog;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 异步任务
 */
@Slf4j
@RestController
@RequiredArgsConstructor
@RequestMapping("/system/task")
public class AsyncTaskController {

    private final AsyncTaskService service;

    /**
     * 调试异步任务
     *
     * @param second 执行 N 秒
     * @return 任务 UUID
     */
    @AOPLog
    @PostMapping("/debug")
    public String debug(@RequestParam("second") Integer second) {
        // A null second falls back to a 60-second debug run.
        if (second == null) {
            second = 60;
        }
        DebugAsyncTask task = new DebugAsyncTask(second);
        service.addAsyncTask(task);
        // This UUID is the handle that detail, start, pause and interrupt expect.
        return task.getId();
    }

    /**
     * 异步任务详情
     *
     * @param uuid 任务 UUID
     */
    @GetMapping("/detail")
    public AbstractAsyncTask detail(@RequestParam("uuid") String uuid) {
        // Returns the task object itself, not the AsyncTaskView that list produces.
        return service.getAsyncTask(uuid);
    }

    /**
     * 异步任务列表
     *
     * @return 任务列表
     */
    @PostMapping("/list")
    public List<AsyncTaskView> list() {
        return service.listAllView();
    }

    /**
     * 开始异步任务
     *
     * @param uuid 任务 UUID
     */
    @AOPLog
    @PostMapping("/start")
    public void start(@RequestParam("uuid") String uuid) {
        service.start(uuid);
    }

    /**
     * 暂停异步任务
     *
     * @param uuid 任务 UUID
     */
    @AOPLog
    @PostMapping("/pause")
    public void pause(@RequestParam("uuid") String uuid) {
        service.pause(uuid);
    }

    /**
     * 中断异步任务
     *
     * @param uuid 任务 UUID
     */
    @AOPLog
    @PostMapping("/interrupt")
    public void interrupt(@RequestParam("uuid") String uuid) {
        service.interrupt(uuid);
    }
}
