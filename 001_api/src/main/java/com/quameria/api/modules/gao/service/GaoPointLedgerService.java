package com.quameria.api.modules.gao.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.quameria.api.modules.gao.entity.GaoEventRecord;
import com.quameria.api.modules.gao.entity.GaoPointLedger;
import com.quameria.api.modules.gao.entity.GaoPointRule;
import com.quameria.api.modules.gao.vo.GaoPointAdjustRequest;
import com.quameria.api.modules.gao.vo.GaoPointLedgerPage;
import com.quameria.spring.bean.PageResult;
import com.quameria.spring.service.BaseService;

/**
 * 积分流水 Service
 *
 */
public interface GaoPointLedgerService extends BaseService<GaoPointLedger, String> {

    /**
     * 执行积分获得流水
     */
    GaoPointLedger earn(GaoEventRecord eventRecord, GaoPointRule rule, long pointDelta, JsonNode sourcePayload);

    /**
     * 执行积分撤销流水
     */
    GaoPointLedger revoke(GaoPointLedger originalLedger, GaoEventRecord cancelRecord);

    /**
     * 执行人工积分调整
     */
    GaoPointLedger adjust(GaoPointAdjustRequest request, String operatorId);

    /**
     * 分页组合筛选查询积分流水
     */
    PageResult<GaoPointLedger> pageByQuery(GaoPointLedgerPage page);
}
