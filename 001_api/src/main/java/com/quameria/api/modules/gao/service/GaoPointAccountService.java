package com.quameria.api.modules.gao.service;

import com.quameria.api.modules.gao.entity.GaoPointAccount;
import com.quameria.spring.service.BaseService;

/**
 * 积分账户 Service
 *
 */
public interface GaoPointAccountService extends BaseService<GaoPointAccount, String> {

    /**
     * 根据顾客查询积分账户
     */
    GaoPointAccount getByCustomerId(String storeId, String customerId);

    /**
     * 创建或锁定积分账户
     */
    GaoPointAccount getOrCreateForUpdate(String storeId, String customerId);

    /**
     * 条件更新积分账户余额
     */
    int updateBalance(String accountId, long delta, long totalEarnedDelta, long totalRevokedDelta, long totalAdjustedDelta);
}
