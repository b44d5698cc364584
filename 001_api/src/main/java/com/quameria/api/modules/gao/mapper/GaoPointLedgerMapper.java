/*
 * Declares ledger queries: one entry or a list looked up by idempotency key, the earn entries for
 * an event record, and a count/select pair for paged queries that share one page object.
 */
package com.quameria.api.modules.gao.mapper;

import com.quameria.api.modules.gao.entity.GaoPointLedger;
import com.quameria.api.modules.gao.vo.GaoPointLedgerPage;
import com.quameria.spring.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface GaoPointLedgerMapper extends BaseMapper<GaoPointLedger, String> {

    GaoPointLedger selectByIdempotencyKey(@Param("idempotencyKey") String idempotencyKey);

    List<GaoPointLedger> selectEarnByEventRecordId(@Param("eventRecordId") String eventRecordId);

    List<GaoPointLedger> selectByIdempotencyKeyList(@Param("idempotencyKeyList") java.util.List<String> idempotencyKeyList);

    long countByQuery(GaoPointLedgerPage page);

    List<GaoPointLedger> selectByQuery(GaoPointLedgerPage page);

}
