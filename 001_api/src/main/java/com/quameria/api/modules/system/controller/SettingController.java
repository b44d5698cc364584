package com.quameria.api.modules.system.controller;

import lombok.extern.slf4j.Slf4j;

import org.springframework.web.bind.annotation.RequestMapping;

/**
 * 系统设置
 */
@Slf4j
@RequestMapping("/system/setting")
public class SettingController {


}
