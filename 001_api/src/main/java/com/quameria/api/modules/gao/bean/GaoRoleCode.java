/*
 * Defines the GAO module's two built-in, unprotected roles; STORE_MANAGER names GLOBAL_MANAGER as
 * its parent, and GLOBAL_MANAGER has no parent.
 */
package com.quameria.api.modules.gao.bean;

import com.quameria.api.bean.ModuleCode;
import com.quameria.api.modules.user.bean.BuiltinRoleCode;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public enum GaoRoleCode implements BuiltinRoleCode {

  GLOBAL_MANAGER("门店管理", null),
  /**
   * GLOBAL_MANAGER is declared first, so its name() can be read here; the parent code is the
   * string "GLOBAL_MANAGER".
   */
  STORE_MANAGER("店长", GLOBAL_MANAGER.name());

  final String defaultName;
  final String parentCode;

  @Override
  public ModuleCode getModuleCode() {
    return ModuleCode.GAO;
  }

  @Override
  public String getDefaultName() {
    return defaultName;
  }

  @Override
  public boolean isProtected() {
    return false;
  }

  @Override
  public String getParentCode() {
    return parentCode;
  }
}
