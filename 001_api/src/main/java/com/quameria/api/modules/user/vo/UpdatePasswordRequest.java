package com.quameria.api.modules.user.vo;

import com.quameria.api.modules.user.validation.UserPassword;

import lombok.Data;

/**
 * 修改密码请求
 */
@Data
public class UpdatePasswordRequest {

  /**
   * 旧密码
   */
  @UserPassword
  private String oldValue;

  /**
   * 新密码
   */
  @UserPassword
  private String newValue;
}
