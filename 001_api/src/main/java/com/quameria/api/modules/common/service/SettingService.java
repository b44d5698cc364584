/*
 * Stores settings under an owner, given as a bizType string plus a bizId, and finds each setting
 * by code. The default methods derive that owner key. System settings use the module mapped from
 * the enum's class and a fixed id, while SettingSupport entities use their upper-cased simple
 * class name and their own id.
 */
package com.quameria.api.modules.common.service;

import com.quameria.api.modules.common.bean.SettingModule;
import com.quameria.api.modules.common.bean.attachment.SettingSupport;
import com.quameria.api.modules.common.entity.Setting;
import com.quameria.spring.service.BaseService;

import java.util.List;

/**
 * 设置服务
 */
public interface SettingService extends BaseService<Setting, String> {

    /**
     * 根据 Code 从指定实体取设置
     */
    Setting getByCode(String bizType, String bizId, String code);

    /**
     * 获取系统设置
     */
    default Setting getSystem(Enum<?> settingCode) {
        // The code is the constant's toString, which for an enum is its name unless overridden, so
        // the lookup is (module name, fixed id, constant).
        return getByCode(SettingModule.fromClass(settingCode.getClass()).name(), "00000000-0000-0000-0000-000000000000", settingCode.toString());
    }

    /**
     * 根据实体取设置
     */
    List<Setting> listByBizId(String bizType, String bizId);

    /**
     * 根据 SettingSupport 实体拿设置，业务类型从实体类名获取
     */
    default List<Setting> listBySettingSupport(SettingSupport entity) {
        // A class named Organization becomes ORGANIZATION. Renaming the class changes the key, so
        // settings stored under the old name no longer match.
        String bizType = entity.getClass().getSimpleName().toUpperCase();
        return listByBizId(bizType, entity.getId());
    }

    /**
     * 覆写更新设置，调用时必须传全
     */
    void updateByBizId(String bizType, String bizId, List<Setting> settingList);

    /**
     * 根据 SettingSupport 实体更新设置，业务类型从实体类名获取，调用时必须传全
     */
    default void updateBySettingSupport(SettingSupport entity) {
        // Uses the same bizType derivation as listBySettingSupport, so reads and writes for an
        // entity hit the same owner key.
        String bizType = entity.getClass().getSimpleName().toUpperCase();
        updateByBizId(bizType, entity.getId(), entity.getSettingList());
    }

    /**
     * 根据实体删除设置
     */
    void deleteByBizId(String bizType, String bizId);
}
