package com.synetro.service.sdk.bean;

import com.quameria.java.bean.BasePageResult;

/**
 * 分页结果
 *
 * @see BasePageResult
 */
public class PageResult<T> extends BasePageResult<T> {
}
