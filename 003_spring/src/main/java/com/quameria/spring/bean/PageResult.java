package com.quameria.spring.bean;

import com.quameria.java.bean.BasePageResult;

/**
 * 响应分页
 */
@SuppressWarnings("unused")
public class PageResult<T> extends BasePageResult<T> {

}
