/*
 * Carries a phone number and a code. Bean Validation requires the number to be 1 followed by ten
 * digits, and the code to be exactly six digits.
 */
package com.quameria.api.modules.user.vo;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Pattern;

import lombok.Data;

@Data
public class PhoneVerifyRequest {

  /**
   * 手机号码
   */
  @NotBlank(message = "not found phone number")
  @Pattern(regexp = "^1\\d{10}$", message = "invalid phone number")
  private String phoneNo;

  /**
   * 验证码
   */
  @NotBlank(message = "not found verify code")
  @Pattern(regexp = "^\\d{6}$", message = "invalid verify code")
  private String verifyCode;
}
