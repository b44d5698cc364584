/*
 * Carries a TimiCode error together with the email address it concerns; both constructors pass the
 * code, and an optional message, to TimiException and keep the address.
 */
package com.quameria.api.modules.common.bean;

import com.quameria.java.bean.timi.TimiCode;
import com.quameria.java.bean.timi.TimiException;

import lombok.Getter;
import lombok.Setter;

/**
 * 邮箱错误
 *
 */
@Setter
@Getter
public class EmailException extends TimiException {

  private String email;

  public EmailException(TimiCode code, String email) {
    super(code);
    this.email = email;
  }

  public EmailException(TimiCode code, String msg, String email) {
    super(code, msg);
    this.email = email;
  }
}
