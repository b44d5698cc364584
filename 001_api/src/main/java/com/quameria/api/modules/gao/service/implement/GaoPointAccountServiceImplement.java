/*
 * Keeps one point account per store and customer. It looks the account up, creates a zeroed
 * account when needed and returns it read through selectForUpdate, and it passes balance and total
 * deltas to the mapper in a single call.
 */
package com.quameria.api.modules.gao.service.implement;

import com.quameria.api.modules.gao.entity.GaoPointAccount;
import com.quameria.api.modules.gao.mapper.GaoPointAccountMapper;
import com.quameria.api.modules.gao.service.GaoPointAccountService;
import com.quameria.java.bean.timi.TimiException;
import com.quameria.spring.mapper.BaseMapper;
import com.quameria.spring.service.AbstractEntityService;
import com.quameria.utils.Time;

import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 顾客积分账户服务实现
 *
 */
@RequiredArgsConstructor
@Service
public class GaoPointAccountServiceImplement extends AbstractEntityService<GaoPointAccount, String> implements GaoPointAccountService {

    private final GaoPointAccountMapper mapper;

    protected BaseMapper<GaoPointAccount, String> mapper() {
        return mapper;
    }

    @Override
    public GaoPointAccount getByCustomerId(String storeId, String customerId) {
        TimiException.required(storeId, "not found storeId");
        TimiException.required(customerId, "not found customerId");
        return mapper.selectByStoreIdAndCustomerId(storeId, customerId);
    }

    @Transactional("timiServerTransactionManager")
    @Override
    public GaoPointAccount getOrCreateForUpdate(String storeId, String customerId) {
        TimiException.required(storeId, "not found storeId");
        TimiException.required(customerId, "not found customerId");
        GaoPointAccount account = mapper.selectByStoreIdAndCustomerId(storeId, customerId);
        if (account == null) {
            account = new GaoPointAccount();
            // A new account starts with its balance, all three totals and its version at zero.
            account.setId(UUID.randomUUID().toString());
            account.setStoreId(storeId);
            account.setCustomerId(customerId);
            account.setBalance(0L);
            account.setTotalEarned(0L);
            account.setTotalRevoked(0L);
            account.setTotalAdjusted(0L);
            account.setVersion(0L);
            account.setCreatedAt(Time.now());
            // The row is read again rather than returning the object just built, so the stored row
            // is used even when insertIfAbsent added nothing because the row already existed.
            mapper.insertIfAbsent(account);
            account = mapper.selectByStoreIdAndCustomerId(storeId, customerId);
        }
        TimiException.required(account, "not found customer point account");
        // The copy returned is the one from selectForUpdate, not the earlier lookup.
        GaoPointAccount lockedAccount = mapper.selectForUpdate(account.getId());
        TimiException.required(lockedAccount, "not found customer point account");
        return lockedAccount;
    }

    @Override
    public int updateBalance(String accountId, long delta, long totalEarnedDelta, long totalRevokedDelta, long totalAdjustedDelta) {
        TimiException.required(accountId, "not found accountId");
        // The deltas and the current time go to the mapper as given, and its int result is
        // returned unchanged; no balance limit is checked here.
        return mapper.updateBalance(accountId, delta, totalEarnedDelta, totalRevokedDelta, totalAdjustedDelta, Time.now());
    }
}
