package com.quameria.api.modules.user.vo;

import com.quameria.api.modules.user.validation.UserPassword;

import lombok.Data;

/**
 * 注销账号请求
 */
@Data
public class CancelRequest {

  /** 当前密码 */
  @UserPassword
  private String password;
}
