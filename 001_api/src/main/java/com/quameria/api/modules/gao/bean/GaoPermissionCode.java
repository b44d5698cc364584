/*
 * Lists the GAO module's built-in permission codes. Each has the string value used in permission
 * checks, a default display name, and flags for whether the store manager and the global manager
 * get it. Every entry reports ModuleCode.GAO and returns false for the system and admin grant
 * flags.
 */
package com.quameria.api.modules.gao.bean;

import com.quameria.api.bean.ModuleCode;
import com.quameria.api.modules.user.bean.BuiltinPermissionCode;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public enum GaoPermissionCode implements BuiltinPermissionCode {

  STORE_CREATE("STORE:CREATE", "门店创建", false, true),
  STORE_READ("STORE:READ", "门店读取", true, true),
  STORE_EXPORT("STORE:EXPORT", "门店导出", false, true),
  STORE_UPDATE("STORE:UPDATE", "门店修改", true, true),
  STORE_DELETE("STORE:DELETE", "门店删除", false, true),

  /**
   * Among the customer codes, only CUSTOMER_EXPORT carries a manager flag, and it is the store
   * manager one; none is flagged for the global manager.
   */
  CUSTOMER_CREATE("CUSTOMER:CREATE", "客户创建", false, false),
  CUSTOMER_READ("CUSTOMER:READ", "客户读取", false, false),
  CUSTOMER_EXPORT("CUSTOMER:EXPORT", "客户导出", true, false),
  CUSTOMER_UPDATE("CUSTOMER:UPDATE", "客户修改", false, false),
  CUSTOMER_DELETE("CUSTOMER:DELETE", "客户删除", false, false),

  EVENT_CREATE("EVENT:CREATE", "登记事件创建", false, false),
  EVENT_READ("EVENT:READ", "登记事件读取", false, false),
  EVENT_UPDATE("EVENT:UPDATE", "登记事件修改", false, false),
  EVENT_DELETE("EVENT:DELETE", "登记事件删除", false, false),

  EVENT_RECORD_CREATE("EVENT_RECORD:CREATE", "登记事件记录创建", false, false),
  EVENT_RECORD_READ("EVENT_RECORD:READ", "登记事件记录读取", false, false),
  EVENT_RECORD_EXPORT("EVENT_RECORD:EXPORT", "登记事件记录导出", true, false),
  EVENT_RECORD_UPDATE("EVENT_RECORD:UPDATE", "登记事件记录修改", false, false),
  EVENT_RECORD_DELETE("EVENT_RECORD:DELETE", "登记事件记录删除", false, false),

  /**
   * Every point code is flagged true for both managers.
   */
  POINT_ACCOUNT_READ("POINT_ACCOUNT:READ", "客户积分账户读取", true, true),
  POINT_LEDGER_READ("POINT_LEDGER:READ", "客户积分流水读取", true, true),
  POINT_RULE_CREATE("POINT_RULE:CREATE", "客户积分规则创建", true, true),
  POINT_RULE_READ("POINT_RULE:READ", "客户积分规则读取", true, true),
  POINT_RULE_UPDATE("POINT_RULE:UPDATE", "客户积分规则修改", true, true),
  POINT_RULE_DELETE("POINT_RULE:DELETE", "客户积分规则删除", true, true),
  POINT_ADJUST("POINT:ADJUST", "客户积分人工调整", true, true),
  POINT_SOURCE_VALUE("POINT:SOURCE_VALUE", "登记提交自定义积分值", true, true),

  STAT_READ("STAT:READ", "统计读取", false, false),

  QR_CODE_CREATE("QR_CODE:CREATE", "二维码创建", false, false),

  /**
   * User codes are flagged for the store manager only.
   */
  USER_CREATE("USER:CREATE", "用户创建", true, false),
  USER_READ("USER:READ", "用户读取", true, false),
  USER_UPDATE("USER:UPDATE", "用户修改", true, false),
  USER_DELETE("USER:DELETE", "用户删除", true, false);


  /**
   * Has the RESOURCE:ACTION form, and is the string the interceptor passes to PermissionChecker.
   */
  final String value;
  final String defaultName;
  final boolean grantToStoreManager;
  final boolean grantToGlobalManager;

  @Override
  public ModuleCode getModuleCode() {
    return ModuleCode.GAO;
  }

  @Override
  public String getValue() {
    return value;
  }

  @Override
  public String getDefaultName() {
    return defaultName;
  }

  @Override
  public boolean isGrantToSystem() {
    return false;
  }

  @Override
  public boolean isGrantToAdmin() {
    return false;
  }

}
