package com.quameria.spring.util;

/**
 * 响应视图类型标记
 *
 */
public interface ResponseView {

    /**
     * 基础响应
     */
    interface Public {}

    /**
     * 管理员响应
     */
    interface Admin extends Public {}
}
