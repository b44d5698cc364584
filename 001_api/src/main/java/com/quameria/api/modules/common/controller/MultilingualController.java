/*
 * Exposes admin endpoints under /system/multilingual that read, create, update and delete
 * Multilingual records, each a thin pass-through to MultilingualService. Every endpoint is a
 * rate-limited POST gated by its own core permission code, and the three writes are also logged
 * through @AOPLog. Detail and create serialize the record with the Admin JSON view, while update
 * and delete return no body.
 */
package com.quameria.api.modules.common.controller;

import com.fasterxml.jackson.annotation.JsonView;
import com.quameria.api.annotation.RequireCorePermission;
import com.quameria.api.bean.CorePermissionCode;
import com.quameria.api.modules.common.entity.Multilingual;
import com.quameria.api.modules.common.service.MultilingualService;
import com.quameria.spring.annotation.AOPLog;
import com.quameria.spring.annotation.RequestRateLimit;
import com.quameria.spring.util.ResponseView;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * <p>多语言接口
 */
@Slf4j
@RestController
@RequestMapping("/system/multilingual")
@RequiredArgsConstructor
public class MultilingualController {

    /**
     * Set once by the Lombok-generated constructor. Every endpoint delegates to it, so the
     * controller itself holds no state.
     */
    private final MultilingualService service;

    /**
     * <p>详情
     *
     * @param id 多语言 ID
     * @return 多语言
     */
    @JsonView(ResponseView.Admin.class)
    @RequestRateLimit
    @RequireCorePermission(CorePermissionCode.MULTILINGUAL_READ)
    @PostMapping("/detail")
    public Multilingual detail(@RequestParam String id) {
        // The id is bound from a request parameter rather than the JSON body. A call without it is
        // rejected by Spring before the service runs.
        return service.get(id);
    }

    /**
     * <p>创建
     *
     * @param multilingual 多语言
     * @return 多语言
     */
    @AOPLog
    @JsonView(ResponseView.Admin.class)
    @RequestRateLimit
    @RequireCorePermission(CorePermissionCode.MULTILINGUAL_CREATE)
    @PostMapping("/create")
    public Multilingual create(@RequestBody Multilingual multilingual) {
        // The service receives the same instance that came from the request body.
        service.create(multilingual);
        // The request object is returned as the response. Values the service set on this instance
        // during create are therefore visible to the caller.
        return multilingual;
    }

    /**
     * <p>更新
     *
     * @param multilingual 多语言
     */
    @AOPLog
    @RequestRateLimit
    @RequireCorePermission(CorePermissionCode.MULTILINGUAL_UPDATE)
    @PostMapping("/update")
    public void update(@RequestBody Multilingual multilingual) {
            // There is no return value, so a client that needs the stored state must call detail
            // afterwards.
            service.update(multilingual);
    }

    /**
     * <p>删除
     *
     * @param id 多语言 ID
     */
    @AOPLog
    @RequestRateLimit
    @RequireCorePermission(CorePermissionCode.MULTILINGUAL_DELETE)
    @PostMapping("/delete")
    public void delete(@RequestParam String id) {
        // Like detail, the id comes from a request parameter, not from the body.
        service.delete(id);
    }
}
