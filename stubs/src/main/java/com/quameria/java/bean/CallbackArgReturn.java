// Stands in for the maker's com.quameria.java.bean.CallbackArgReturn: a callback taking one argument and returning a value.
package com.quameria.java.bean;

@FunctionalInterface
public interface CallbackArgReturn<T, R> {

    R handler(T t);
}
