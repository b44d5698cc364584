/*
 * Declares calls for a customer's point account in a store: lookup by store and customer, an
 * insert-if-absent, a row read named for update, and a balance change given as deltas.
 */
package com.quameria.api.modules.gao.mapper;

import com.quameria.api.modules.gao.entity.GaoPointAccount;
import com.quameria.spring.mapper.BaseMapper;

import org.apache.ibatis.annotations.Param;

public interface GaoPointAccountMapper extends BaseMapper<GaoPointAccount, String> {

    GaoPointAccount selectByStoreIdAndCustomerId(
        @Param("storeId") String storeId,
        @Param("customerId") String customerId
    );

    void insertIfAbsent(@Param("account") GaoPointAccount account);

    GaoPointAccount selectForUpdate(@Param("id") String id);

    /**
     * The int result is the affected-row count, so zero shows that no account matched the id.
     */
    int updateBalance(
        @Param("id") String id,
        @Param("delta") long delta,
        @Param("totalEarnedDelta") long totalEarnedDelta,
        @Param("totalRevokedDelta") long totalRevokedDelta,
        @Param("totalAdjustedDelta") long totalAdjustedDelta,
        @Param("updatedAt") long updatedAt
    );

}
