/*
 * Login form; both fields are required and must not be blank.
 */
package com.quameria.api.modules.user.vo;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;

/**
 * 登录请求，user 可为 Id、已验证邮箱、已验证手机号或用户名
 */
@Data
public class LoginRequest {

  /**
   * The message is literal text, not a message key.
   */
  @NotBlank(message = "not found user")
  private String user;

  @NotBlank(message = "not found password")
  private String password;
}
