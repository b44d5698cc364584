/*
 * Exposes create, update, delete, detail and paged-list operations on Travel records, and each one
 * delegates directly to TravelService. Every endpoint carries AOPLog and RequestRateLimit. The
 * three writing endpoints also carry RequiredUploadPermission, so JournalAPIInterceptor skips them
 * unless the request key qualifies for uploads. Create and update run bean validation on the JSON
 * body before the service sees it.
 */
package com.quameria.api.modules.journal.controller;

import com.quameria.api.modules.journal.bean.RequiredUploadPermission;
import com.quameria.api.modules.journal.entity.Travel;
import com.quameria.api.modules.journal.service.TravelService;
import com.quameria.spring.annotation.AOPLog;
import com.quameria.spring.annotation.RequestRateLimit;
import com.quameria.spring.bean.Page;
import com.quameria.spring.bean.PageResult;

import jakarta.validation.Valid;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping("/journal/travel")
@RequiredArgsConstructor
public class TravelController {

    private final TravelService service;

    @AOPLog
    @RequestRateLimit
    @PostMapping("/create")
    @RequiredUploadPermission
    public void create(@RequestBody @Valid Travel travel) {
        service.create(travel);
    }

    @AOPLog
    @RequestRateLimit
    @PostMapping("/update")
    @RequiredUploadPermission
    public void update(@RequestBody @Valid Travel travel) {
        service.update(travel);
    }

    @AOPLog
    @RequestRateLimit
    @PostMapping("/delete")
    @RequiredUploadPermission
    public void delete(@RequestBody String id) {
        service.delete(id);
    }

    @AOPLog
    @RequestRateLimit
    @GetMapping("/{id}")
    public Travel detail(@PathVariable String id) {
        return service.get(id);
    }

    @AOPLog
    @RequestRateLimit
    @PostMapping("/list")
    public PageResult<Travel> list(@RequestBody Page<Travel> page) {
        return service.page(page);
    }
}
