package com.quameria.api.modules.gao.service;

import com.quameria.api.modules.gao.entity.GaoEventRecord;
import com.quameria.api.modules.gao.entity.GaoPointLedger;
import com.quameria.api.modules.gao.vo.GaoPointAdjustRequest;

/**
 * 积分触发 Service
 *
 */
public interface GaoPointTriggerService {

    /**
     * 处理事项记录创建后的积分发放流程
     */
    void onEventRecordCreated(GaoEventRecord recordReq);

    /**
     * 批量撤销事项记录关联的积分流水
     */
    void revokeByEventRecord(GaoEventRecord record);

    /**
     * 后台人工调整积分
     */
    GaoPointLedger adjust(GaoPointAdjustRequest request);
}
