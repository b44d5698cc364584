package com.quameria.spring.service;

import com.quameria.spring.bean.Page;
import com.quameria.spring.bean.PageResult;

/**
 * 可分页的 Service
 *
 * @param <T> 实体
 */
public interface PageableService<T> {

    /**
     * 实体分页
     *
     * @param page 分页参数
     * @return 分页结果
     */
    PageResult<T> page(Page<T> page);
}
