/*
 * Persists async task rows: insert and update take a whole task, and select loads the async_task
 * row whose uuid column matches.
 */
package com.quameria.api.modules.system.mapper;

import com.quameria.api.modules.system.entity.AsyncTask;

import org.apache.ibatis.annotations.Select;

/**
 * 异步任务持久层
 */
public interface AsyncTaskMapper {

    void insert(AsyncTask task);

    @Select("SELECT * FROM async_task WHERE uuid = #{uuid}")
    AsyncTask select(String uuid);

    void update(AsyncTask task);
}
