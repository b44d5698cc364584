package com.quameria.spring.entity;

/**
 * 可删除
 */
public interface Destroyable {

}
