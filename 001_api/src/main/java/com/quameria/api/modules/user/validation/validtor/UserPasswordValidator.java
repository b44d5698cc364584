package com.quameria.api.modules.user.validation.validtor;

import com.quameria.api.modules.user.validation.UserPassword;
import com.quameria.java.TimiJava;
import com.quameria.spring.util.AbstractValidator;
import com.quameria.utils.Regex;

public class UserPasswordValidator extends AbstractValidator<UserPassword, String> {

  /**
   * Same rule as UserServiceImplement.create: 6 to 32 characters, at least one letter and one
   * digit, ASCII letters, digits and the listed symbols only.
   */
  @Override
  protected String inspector(String password) {
    if (TimiJava.isEmpty(password)) {
      return "user.password.empty";
    } else if (Regex.isNotMatch("^(?=.*[a-zA-Z])(?=.*\\d)[a-zA-Z0-9!#$%&()*+,\\-./:;<=>?@\\[\\]\\^_`{|}~]{6,32}$", password)) {
      return "user.password.not_match_regex";
    }
    return null;
  }
}
