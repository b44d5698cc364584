/*
 * Declares the async task service: tasks are added, looked up by uuid, started, paused,
 * interrupted and removed, and listed either as task objects or as view objects for display.
 */
package com.quameria.api.modules.system.service;

import com.quameria.api.modules.system.service.implement.AbstractAsyncTask;
import com.quameria.api.modules.system.vo.AsyncTaskView;
import com.quameria.java.bean.timi.TimiException;

import java.util.List;

/**
 * 异步任务服务
 */
public interface AsyncTaskService {

    void addAsyncTask(AbstractAsyncTask task) throws TimiException;

    AbstractAsyncTask getAsyncTask(String uuid);

    void start(String uuid) throws TimiException;

    void pause(String uuid) throws TimiException;

    void interrupt(String uuid) throws TimiException;

    void removeAsyncTask(AbstractAsyncTask task) throws TimiException;

    List<AbstractAsyncTask> listAll();

    List<AsyncTaskView> listAllView();
}
