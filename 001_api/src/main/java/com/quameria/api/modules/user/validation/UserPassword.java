/*
 * Bean Validation constraint for password fields and parameters. UserPasswordValidator rejects
 * empty values and anything outside 6 to 32 allowed characters with at least one letter and one
 * digit.
 */
package com.quameria.api.modules.user.validation;

import com.quameria.api.modules.user.validation.validtor.UserPasswordValidator;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 用户密码校验
 *
 * @see UserPasswordValidator
 */
@Target({ElementType.FIELD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = UserPasswordValidator.class)
public @interface UserPassword {

    // Default key; the validator returns its own, more specific keys.
    String message() default "user.password.invalid";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
