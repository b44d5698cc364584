/*
 * Serves a customer's point account for a store. The store is the requested one for global
 * managers and, for every other caller, the logged-in user's own store.
 */
package com.quameria.api.modules.gao.controller;

import com.quameria.api.bean.ModuleCode;
import com.quameria.api.modules.gao.annotation.RequireGaoPermission;
import com.quameria.api.modules.gao.bean.GaoPermissionCode;
import com.quameria.api.modules.gao.bean.GaoRoleCode;
import com.quameria.api.modules.gao.entity.GaoPointAccount;
import com.quameria.api.modules.gao.service.GaoPointAccountService;
import com.quameria.api.modules.gao.service.GaoStoreService;
import com.quameria.api.modules.user.service.RoleChecker;
import com.quameria.spring.annotation.AOPLog;
import com.quameria.spring.annotation.RequestRateLimit;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 高订单积分账户接口
 *
 * <p>提供客户积分账户查询能力。</p>
 */
@RestController
@RequestMapping("/gao/customer/point")
@RequiredArgsConstructor
public class GaoPointAccountController {

    private final RoleChecker roleChecker;
    private final GaoStoreService storeService;
    private final GaoPointAccountService accountService;

    @AOPLog
    @RequestRateLimit
    @RequireGaoPermission(GaoPermissionCode.POINT_ACCOUNT_READ)
    @PostMapping("/account/detail")
    public GaoPointAccount detail(@RequestParam String customerId,
                                  @RequestParam(required = false) String storeId) {
        // The optional storeId parameter only takes effect for global managers. For others it is
        // replaced, so a request naming another store still reads the caller's own account.
        storeId = resolveStoreId(storeId);
        // The account is looked up by the store and customer pair, so the same customer can hold
        // separate accounts per store.
        return accountService.getByCustomerId(storeId, customerId);
    }

    /**
     * A global manager's requested id passes through unchanged, even when null.
     */
    private String resolveStoreId(String requestedStoreId) {
        if (roleChecker.hasAny(ModuleCode.GAO, GaoRoleCode.GLOBAL_MANAGER.name())) {
            return requestedStoreId;
        }
        return storeService.getBelongIdByRequiredLoginUserId();
    }

}
