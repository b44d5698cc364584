// Stands in for the maker's com.quameria.java.bean.CallbackArg: a callback taking one argument.
package com.quameria.java.bean;

@FunctionalInterface
public interface CallbackArg<T> {

    void handler(T t);
}
