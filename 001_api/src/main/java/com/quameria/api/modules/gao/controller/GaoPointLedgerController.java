/*
 * Pages point ledger entries and applies manual point adjustments, both under the same
 * /gao/customer/point base path as the account and rule controllers. Before the query or
 * adjustment reaches its service, the store id on the request is rewritten: global managers keep
 * the one they sent, and all other callers get the logged-in user's store.
 */
package com.quameria.api.modules.gao.controller;

import com.quameria.api.bean.ModuleCode;
import com.quameria.api.modules.gao.annotation.RequireGaoPermission;
import com.quameria.api.modules.gao.bean.GaoPermissionCode;
import com.quameria.api.modules.gao.bean.GaoRoleCode;
import com.quameria.api.modules.gao.entity.GaoPointLedger;
import com.quameria.api.modules.gao.service.GaoPointLedgerService;
import com.quameria.api.modules.gao.service.GaoPointTriggerService;
import com.quameria.api.modules.gao.service.GaoStoreService;
import com.quameria.api.modules.gao.vo.GaoPointAdjustRequest;
import com.quameria.api.modules.gao.vo.GaoPointLedgerPage;
import com.quameria.api.modules.user.service.RoleChecker;
import com.quameria.java.bean.timi.TimiException;
import com.quameria.spring.annotation.AOPLog;
import com.quameria.spring.annotation.RequestRateLimit;
import com.quameria.spring.bean.PageResult;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 高订单积分流水接口
 *
 * <p>提供积分流水分页查询与人工调整能力。</p>
 */
@RestController
@RequestMapping("/gao/customer/point")
@RequiredArgsConstructor
public class GaoPointLedgerController {

    private final RoleChecker roleChecker;
    private final GaoStoreService storeService;
    private final GaoPointLedgerService ledgerService;
    private final GaoPointTriggerService triggerService;

    @AOPLog
    @RequestRateLimit
    @RequireGaoPermission(GaoPermissionCode.POINT_LEDGER_READ)
    @PostMapping("/ledger/list")
    public PageResult<GaoPointLedger> list(@RequestBody GaoPointLedgerPage page) {
        // The page must be present before its store id can be read and rewritten.
        TimiException.required(page, "not found page");
        // The store filter is overwritten before querying, so a non-manager cannot page another
        // store's ledger by setting storeId in the body.
        page.setStoreId(resolveStoreId(page.getStoreId()));
        return ledgerService.pageByQuery(page);
    }

    @AOPLog
    @RequestRateLimit
    @RequireGaoPermission(GaoPermissionCode.POINT_ADJUST)
    @PostMapping("/adjust")
    public void adjust(@RequestBody GaoPointAdjustRequest request) {
        // The adjustment is carried out by the trigger service rather than the ledger service,
        // once the store has been fixed.
        request.setStoreId(resolveStoreId(request.getStoreId()));
        triggerService.adjust(request);
    }

    /**
     * Same rule as the account controller: managers keep the requested id, possibly null, and
     * others get their own store.
     */
    private String resolveStoreId(String requestedStoreId) {
        if (roleChecker.hasAny(ModuleCode.GAO, GaoRoleCode.GLOBAL_MANAGER.name())) {
            return requestedStoreId;
        }
        return storeService.getBelongIdByRequiredLoginUserId();
    }

}
