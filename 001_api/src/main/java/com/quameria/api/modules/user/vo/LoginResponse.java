package com.quameria.api.modules.user.vo;

import com.fasterxml.jackson.annotation.JsonView;
import com.quameria.api.modules.user.entity.User;
import com.quameria.spring.util.ResponseView;

import lombok.Data;

/**
 * 登录结果
 */
@Data
public class LoginResponse {

  /** 登录令牌 */
  @JsonView(ResponseView.Public.class)
  private String token;

  /** 过期时间（毫秒时间戳） */
  @JsonView(ResponseView.Public.class)
  private long expireAt;

  /** 用户 */
  @JsonView(ResponseView.Public.class)
  private User user;
}
