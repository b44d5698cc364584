/*
 * Exposes admin endpoints under /system/setting that page, read, create, update and delete Setting
 * records by delegating to SettingService. All endpoints are rate-limited POSTs. Listing and the
 * three writes each require their own setting permission code, and the writes are logged through
 * @AOPLog. Returned records use the Admin JSON view.
 */
package com.quameria.api.modules.common.controller;

import com.fasterxml.jackson.annotation.JsonView;
import com.quameria.api.annotation.RequireCorePermission;
import com.quameria.api.bean.CorePermissionCode;
import com.quameria.api.modules.common.entity.Setting;
import com.quameria.api.modules.common.service.SettingService;
import com.quameria.spring.annotation.AOPLog;
import com.quameria.spring.annotation.RequestRateLimit;
import com.quameria.spring.bean.Page;
import com.quameria.spring.bean.PageResult;
import com.quameria.spring.util.ResponseView;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * <p>系统设置
 */
@Slf4j
@RestController
@RequestMapping("/system/setting")
@RequiredArgsConstructor
public class SettingController {

    /**
     * Set by the Lombok constructor. The controller keeps no other state.
     */
    private final SettingService service;

    /**
     * <p>列表
     *
     * @param page 分页
     * @return 设置
     */
    @JsonView(ResponseView.Admin.class)
    @RequestRateLimit
    @RequireCorePermission(CorePermissionCode.SETTING_READ)
    @PostMapping("/list")
    public PageResult<Setting> list(@RequestBody Page<Setting> page) {
        // The paging and filter criteria come from a required JSON body, unlike NotifyController's
        // optional page. The service builds the PageResult.
        return service.page(page);
    }

    /**
     * <p>详情
     *
     * @param id 设置 ID
     * @return 设置
     */
    @JsonView(ResponseView.Admin.class)
    @RequestRateLimit
    @PostMapping("/detail")
    public Setting detail(@RequestBody String id) {
        // With @RequestBody on a String, the whole raw body text becomes the id. Clients therefore
        // send the bare id as the body, with no JSON quoting and no form field.
        return service.get(id);
    }

    /**
     * <p>创建
     *
     * @param setting 设置
     * @return 设置
     */
    @AOPLog
    @JsonView(ResponseView.Admin.class)
    @RequestRateLimit
    @RequireCorePermission(CorePermissionCode.SETTING_CREATE)
    @PostMapping("/create")
    public Setting create(@RequestBody Setting setting) {
        // The service works on the deserialized request object itself.
        service.create(setting);
        // The same instance is returned, so anything the service set on it during create appears
        // in the response.
        return setting;
    }

    /**
     * <p>更新
     *
     * @param setting 设置
     */
    @AOPLog
    @RequestRateLimit
    @RequireCorePermission(CorePermissionCode.SETTING_UPDATE)
    @PostMapping("/update")
    public void update(@RequestBody Setting setting) {
        service.update(setting);
    }

    /**
     * <p>删除
     *
     * @param id 设置 ID
     */
    @AOPLog
    @RequestRateLimit
    @RequireCorePermission(CorePermissionCode.SETTING_DELETE)
    @PostMapping("/delete")
    public void delete(@RequestBody String id) {
        // As in detail, the id is the raw body text, not a request parameter.
        service.delete(id);
    }
}
