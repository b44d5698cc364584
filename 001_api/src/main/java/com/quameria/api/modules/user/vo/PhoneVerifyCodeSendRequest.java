/*
 * Carries one phone number, which must be non-blank and exactly eleven digits starting with 1.
 */
package com.quameria.api.modules.user.vo;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Pattern;

import lombok.Data;

@Data
public class PhoneVerifyCodeSendRequest {

  /**
   * 手机号码
   */
  @NotBlank(message = "not found phone number")
  @Pattern(regexp = "^1\\d{10}$", message = "invalid phone number")
  private String phoneNo;
}
