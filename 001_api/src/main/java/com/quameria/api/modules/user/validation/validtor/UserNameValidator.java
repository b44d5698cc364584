/*
 * Checks a user name and returns a message key for the first rule it breaks, or null when none
 * apply. Empty and longer-than-32 checks run before the pattern checks.
 */
package com.quameria.api.modules.user.validation.validtor;

import com.quameria.api.modules.user.validation.UserName;
import com.quameria.java.TimiJava;
import com.quameria.spring.util.AbstractValidator;
import com.quameria.utils.Regex;

public class UserNameValidator extends AbstractValidator<UserName, String> {

  @Override
  protected String inspector(String userName) {
    if (TimiJava.isEmpty(userName)) {
      return "user.name.empty";
    } else if (32 < userName.length()) {
      return "user.name.too_long";
    }
    if (userName.contains("@")) {
      return "user.name.contains_at";
    } else if (Regex.isMatch("^[0-9]+\\.?[0-9]*$", userName)) {
      return "user.name.only_number";
    } else if (Regex.isNotMatch("^[A-Za-z0-9_\\u4e00-\\u9fa5]+$", userName)) {
      return "user.name.not_match_regex";
    }
    return null;
  }
}
