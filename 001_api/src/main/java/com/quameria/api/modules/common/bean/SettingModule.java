/*
 * Ties each setting module constant to a nested enum class from Setting.Module. fromClass maps
 * such a class back to its constant by scanning all constants.
 */
package com.quameria.api.modules.common.bean;

import com.quameria.api.modules.common.entity.Setting;
import com.quameria.java.bean.timi.TimiCode;
import com.quameria.java.bean.timi.TimiException;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 设置模块配置类
 *
 */
@Getter
@AllArgsConstructor
public enum SettingModule {

  COMMON(Setting.Module.Common.class),
  DOMAIN(Setting.Module.Domain.class),
  FOREVER_MC(Setting.Module.ForeverMC.class),
  MULTILINGUAL(Setting.Module.Multilingual.class),
  GITEA(Setting.Module.Gitea.class),
  MUSIC(Setting.Module.Music.class),
  JOURNAL(Setting.Module.Journal.class),
  TEMP_FILE(Setting.Module.TempFile.class),
  USER(Setting.Module.User.class),
  SYSTEM(Setting.Module.System.class),
  SYSTEM_STATUS(Setting.Module.SystemStatus.class);

  /**
   * Set through the Lombok constructor and read through its getter; two constants sharing a class
   * would make fromClass return only the first.
   */
  final Class<? extends Enum<?>> clazz;

  /**
   * 根据类查找
   *
   * @param clazz 查询的类
   * @param <T>   泛型类
   * @return 查找结果
   */
  public static <T extends Enum<?>> SettingModule fromClass(Class<T> clazz) {
    // Compares classes by exact equality in declaration order and returns the first match.
    for (SettingModule value : values()) {
      if (value.clazz.equals(clazz)) return value;
    }
    // An unknown class never yields null; it ends in a TimiException with code ERROR and the class
    // name.
    throw new TimiException(TimiCode.ERROR, "not found System Module: %s".formatted(clazz.getName()));
  }
}
