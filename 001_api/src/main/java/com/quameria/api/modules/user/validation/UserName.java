/*
 * Bean Validation constraint for user-name fields and parameters, checked at runtime by
 * UserNameValidator. The default message is a key, not display text.
 */
package com.quameria.api.modules.user.validation;

import com.quameria.api.modules.user.validation.validtor.UserNameValidator;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 用户名校验
 *
 * @see UserNameValidator
 */
@Target({ElementType.FIELD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = UserNameValidator.class)
public @interface UserName {

    // A message key, left for the validation message source to resolve.
    String message() default "user.name.invalid";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
