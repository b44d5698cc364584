/*
 * Keeps live async tasks in memory, keyed by id, and mirrors them to the database through the
 * mapper. Two cron jobs registered after construction drive the lifecycle. One fires each second:
 * it starts IDLE tasks, ages ERROR, INTERRUPT and DIED tasks, and finally writes each dead task
 * back and drops it from the map. The other fires every five minutes and saves every task's log.
 * Start, pause and interrupt requests look the task up in the map and call its package-level
 * methods, so only tasks still in the map can be controlled.
 */
package com.quameria.api.modules.system.service.implement;

import com.quameria.api.modules.system.entity.AsyncTask;
import com.quameria.api.modules.system.mapper.AsyncTaskMapper;
import com.quameria.api.modules.system.service.AsyncTaskService;
import com.quameria.api.modules.system.vo.AsyncTaskView;
import com.quameria.io.IOSize;
import com.quameria.java.TimiJava;
import com.quameria.java.bean.timi.TimiCode;
import com.quameria.java.bean.timi.TimiException;
import com.quameria.utils.Time;

import jakarta.annotation.PostConstruct;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.BeanUtils;
import org.springframework.scheduling.config.CronTask;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;
import org.springframework.stereotype.Service;

/**
 * 异步任务管理
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class AsyncTaskServiceImplement implements AsyncTaskService {

    private final AsyncTaskMapper mapper;
    private final ScheduledTaskRegistrar taskRegistrar;

    /** full task，可作为系统全局任务管理 */
    private final Map<String, AbstractAsyncTask> map = new ConcurrentHashMap<>();

    /**
     * 每 1 秒启动新任务
     */
    @PostConstruct
    private void taskPolling() {
        // With seconds first, "0/1 * * * * ?" fires every second.
        taskRegistrar.scheduleCronTask(new CronTask(() -> {
            long now = Time.now();
            // The ConcurrentHashMap key iterator is weakly consistent, so tasks added during a
            // pass cause no exception, and iterator.remove deletes from the map itself.
            Iterator<String> iterator = map.keySet().iterator();
            while (iterator.hasNext()) {
                String uuid = iterator.next();
                AbstractAsyncTask task = map.get(uuid);
                // startup runs on this polling thread and moves status out of IDLE before
                // returning, so the next poll does not start the task again.
                switch (task.getStatus()) {
                    case IDLE -> task.startup();
                    case ERROR -> {
                        // 3 天后任务失败，标记为死亡
                        if (3 * 24 * 60 * 60 * 1_000L < now - task.getErrorAt()) {
                            task.setStatus(AsyncTask.Status.DIED);
                            task.setDiedAt(now);
                        }
                    }
                    case INTERRUPT -> {
                        // 3 分钟后中断，标记为死亡
                        if (3 * 60 * 1_000L < now - task.getInterruptAt()) {
                            task.setStatus(AsyncTask.Status.DIED);
                            task.setDiedAt(now);
                        }
                    }
                    case DIED -> {
                        // 死亡 3 分钟的移除，再次确保结束
                        if (3 * 60 * 1_000L < now - task.getDiedAt()) {
                            // An interrupted task is gone about six minutes later: three minutes
                            // to DIED, three more to removal. The row keeps the final state.
                            task.setMessage(task.logBuffer.toString());
                            // The buffered log is copied into message first, so the saved row
                            // carries the full log text.
                            mapper.update(task);
                            iterator.remove();
                            log.info("remove died async task uuid = " + task.getId());
                        }
                    }
                    // RUNNING, WAITING and PAUSE tasks need nothing from the poll.
                    default -> {
                    }
                }
            }
        }, "0/1 * * * * ?"));
    }

    /**
     * 每 5 分钟强制更新一次任务日志
     */
    @PostConstruct
    private void updateTaskRecord() {
        taskRegistrar.scheduleCronTask(new CronTask(() -> {
            for (Map.Entry<String, AbstractAsyncTask> item : map.entrySet()) {
                item.getValue().setMessage(item.getValue().logBuffer.toString());
                mapper.update(item.getValue());
            }
        }, "0 */5 * * * ?"));
    }

    @Override
    public void addAsyncTask(AbstractAsyncTask task) {
        // The row is inserted before the task enters the map, so the poll never updates a task
        // that has no row, and if insert throws the task is not added.
        task.setCreatedAt(Time.now());
        mapper.insert(task);
        map.put(task.getId(), task);
    }

    @Override
    public AbstractAsyncTask getAsyncTask(String uuid) {
        // The task is returned with message refreshed from its log buffer. An id not in the map,
        // including one already removed after dying, throws RESULT_NULL.
        if (map.containsKey(uuid)) {
            AbstractAsyncTask task = map.get(uuid);
            task.setMessage(task.logBuffer.toString());
            return task;
        }
        throw new TimiException(TimiCode.RESULT_NULL, "TODO not found task");
    }

    @Override
    public void start(String uuid) throws TimiException {
        // Both a failed lookup and an illegal-state TimiException from the task reach the caller.
        getAsyncTask(uuid).start();
    }

    @Override
    public void pause(String uuid) throws TimiException {
        getAsyncTask(uuid).pause();
    }

    @Override
    public void interrupt(String uuid) throws TimiException {
        getAsyncTask(uuid).interrupt();
    }

    @Override
    public void removeAsyncTask(AbstractAsyncTask task) {
        // interrupt throws for an IDLE or ERROR task, and that task then stays in the map. An
        // interrupted or died task passes through and is removed at once, without the poll's final
        // update.
        task.interrupt();
        map.remove(task.getId());
    }

    @Override
    public List<AbstractAsyncTask> listAll() {
        // Newest startAt first.
        return map.values().stream().sorted(Comparator.comparingLong(AsyncTask::getStartAt).reversed()).toList();
    }

    @Override
    public List<AsyncTaskView> listAllView() {
        List<AsyncTaskView> result = new ArrayList<>();
        List<AbstractAsyncTask> taskList = listAll();
        for (int i = 0; i < taskList.size(); i++) {
            AbstractAsyncTask task = taskList.get(i);
            // The message is refreshed and trimmed on the live task object, so the trimmed text
            // stays on the task until the next refresh.
            task.setMessage(task.logBuffer.toString());
            task.setMessage(TimiJava.defaultIfNull(task.getMessage(), ""));
            // 限制 4KB
            if (IOSize.KB * 4 < task.getMessage().length()) {
                // Keeps only the tail: with a limit of L characters, a log of length n keeps its
                // last L characters, starting at index n - L.
                task.setMessage(task.getMessage().substring((int) (task.getMessage().length() - IOSize.KB * 4)));
            }
            AsyncTaskView view = new AsyncTaskView();
            // copyProperties matches properties by name. nextExecuteAt is a package field with no
            // accessor here, so it has to be set by hand.
            BeanUtils.copyProperties(task, view);
            // 手动复制下次执行时间
            view.setNextExecuteAt(task.nextExecuteAt);
            result.add(view);
        }
        return result;
    }
}
