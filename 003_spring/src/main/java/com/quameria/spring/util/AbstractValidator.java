/*
 * Adapts a single inspector method to Bean Validation: isValid runs the subclass's inspector and,
 * when it returns a message, swaps the default violation for one built from that message and
 * fails; otherwise the value passes.
 */
package com.quameria.spring.util;

import com.quameria.java.TimiJava;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.lang.annotation.Annotation;

/**
 * 验证器抽象实现
 *
 * @param <A> 验证注解
 * @param <T> 验证数据
 */
public abstract class AbstractValidator<A extends Annotation, T> implements ConstraintValidator<A, T> {

    /**
     * 验证器
     *
     * @param t 输入数据
     * @return 错误提示文案, 仅为空时校验通过
     */
    protected abstract String inspector(T t);

    @Override
    public boolean isValid(T s, ConstraintValidatorContext ctx) {
        String msgKey = inspector(s);
        if (TimiJava.isNotEmpty(msgKey)) {
            // The default violation is disabled first so the annotation's own message is not
            // reported alongside the inspector's.
            ctx.disableDefaultConstraintViolation();
            ctx.buildConstraintViolationWithTemplate(msgKey).addConstraintViolation();
            return false;
        }
        return true;
    }
}
