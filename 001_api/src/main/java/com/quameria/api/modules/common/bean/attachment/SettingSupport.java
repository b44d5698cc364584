package com.quameria.api.modules.common.bean.attachment;

import com.quameria.api.modules.common.entity.Setting;

import java.util.List;

/**
 * 设置完全支持
 *
 */
public interface SettingSupport {

    /**
     * 获取设置 ID
     *
     * @return ID
     */
    String getId();

    /**
     * 获取设置完全列表
     *
     * @return 设置完全列表
     */
    List<Setting> getSettingList();
}
