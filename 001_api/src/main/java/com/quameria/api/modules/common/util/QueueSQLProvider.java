/*
 * Builds MyBatis provider SQL for queue mappers, taking the table name from the mapper's entity
 * metadata.
 */
package com.quameria.api.modules.common.util;

import com.quameria.api.modules.common.entity.BaseQueueEntity;
import com.quameria.spring.util.BaseSQLProvider;
import com.quameria.spring.util.SQLProvider;
import com.quameria.utils.Time;

import org.apache.ibatis.builder.annotation.ProviderContext;

/**
 * <p>ProjectName:    api</p>
 * <p>Description:    消息队列 SQL 提供者</p>
 *
 */
public class QueueSQLProvider extends SQLProvider {

    /**
     * <p>获取准备发送的队列</p>
     *
     * @param providerContext 见 {@link ProviderContext}
     * @return SQL
     */
    public String listReadyQueue(ProviderContext providerContext) {
        BaseSQLProvider.EntityMeta meta = getEntityMeta(providerContext);
        // The 1 = 1 base lets optional conditions be appended with AND; entities that do not
        // extend BaseQueueEntity get every row.
        StringBuilder sb = new StringBuilder("SELECT * FROM %s WHERE 1 = 1".formatted(meta.getTable()));
        if (BaseQueueEntity.class.isAssignableFrom(meta.getEntityClass())) {
            // The current time is inserted as a literal, and the strict less-than leaves a row
            // whose send_at equals it for a later run.
            sb.append(" AND `send_at` < %d".formatted(Time.now())); // 准发送时间在当前时间前
        }
        return sb.toString();
    }

    /**
     * <p>根据通知详情 ID 删除队列</p>
     *
     * @param providerContext 见 {@link ProviderContext}
     * @return SQL
     */
    public String destroyByNotifyDetailId(ProviderContext providerContext) {
        BaseSQLProvider.EntityMeta meta = getEntityMeta(providerContext);
        // The table name is inlined, while the ID stays a bound #{} parameter.
        return "DELETE FROM %s WHERE `notify_detail_id` = #{notifyDetailId}".formatted(meta.getTable());
    }
}
