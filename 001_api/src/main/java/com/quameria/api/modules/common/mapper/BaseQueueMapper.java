/*
 * Generic mapper shared by the HTTP, mail, SMS and WeChat queue mappers, each binding its own
 * BaseQueueEntity subtype. The SQL for both queue operations is produced at call time by
 * QueueSQLProvider.
 */
package com.quameria.api.modules.common.mapper;

import com.quameria.api.modules.common.entity.BaseQueueEntity;
import com.quameria.api.modules.common.util.QueueSQLProvider;
import com.quameria.spring.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.DeleteProvider;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.SelectProvider;

public interface BaseQueueMapper<T extends BaseQueueEntity> extends BaseMapper<T, String> {

    @SelectProvider(type = QueueSQLProvider.class, method = "listReadyQueue")
    List<T> listReadyQueue();

    @DeleteProvider(type = QueueSQLProvider.class, method = "destroyByNotifyDetailId")
    void destroyByNotifyDetailId(@Param("notifyDetailId") String notifyDetailId);

}
