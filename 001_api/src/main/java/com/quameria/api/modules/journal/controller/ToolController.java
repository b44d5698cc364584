/*
 * Serves the journal memo, which is stored as a single system setting. The read endpoint returns
 * that setting as a string, and the write endpoint replaces its value and persists it, both
 * through SettingService under the same MEMO key. The write endpoint carries
 * RequiredUploadPermission, which JournalAPIInterceptor checks before the handler runs.
 */
package com.quameria.api.modules.journal.controller;

import com.quameria.api.modules.common.entity.Setting;
import com.quameria.api.modules.common.service.SettingService;
import com.quameria.api.modules.journal.bean.RequiredUploadPermission;
import com.quameria.spring.annotation.RequestBodyValue;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping("/journal/tool")
@RequiredArgsConstructor
public class ToolController {

    private final SettingService settingService;

    @GetMapping("/memo")
    public String getMemo() {
        return settingService.getSystem(Setting.Module.Journal.MEMO).asString();
    }

    @PostMapping("/memo/update")
    @RequiredUploadPermission
    public void updateMemo(@RequestBodyValue String data) {
        // The existing setting is loaded first, and only its value is changed before it is saved.
        Setting setting = settingService.getSystem(Setting.Module.Journal.MEMO);
        setting.setValue(data);
        settingService.update(setting);
    }
}
