/*
 * Manages point rules, covering paging, detail, create, update, sort and delete, with per-store
 * isolation for callers who lack the GLOBAL_MANAGER role. resolveStoreId picks the effective store
 * for incoming rules. checkStore compares an existing rule's store with the caller's own store
 * before it is read, reordered or deleted. isGlobalManager is the single role test that both
 * helpers and the list filter depend on.
 */
package com.quameria.api.modules.gao.controller;

import com.quameria.api.bean.ModuleCode;
import com.quameria.api.modules.gao.annotation.RequireGaoPermission;
import com.quameria.api.modules.gao.bean.GaoPermissionCode;
import com.quameria.api.modules.gao.bean.GaoRoleCode;
import com.quameria.api.modules.gao.entity.GaoPointRule;
import com.quameria.api.modules.gao.service.GaoPointRuleService;
import com.quameria.api.modules.gao.service.GaoStoreService;
import com.quameria.api.modules.user.service.RoleChecker;
import com.quameria.java.TimiJava;
import com.quameria.java.bean.timi.TimiException;
import com.quameria.spring.annotation.AOPLog;
import com.quameria.spring.annotation.RequestRateLimit;
import com.quameria.spring.bean.Page;
import com.quameria.spring.bean.PageResult;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 高订单积分规则接口
 *
 * <p>提供积分规则管理能力。</p>
 */
@RestController
@RequestMapping("/gao/customer/point")
@RequiredArgsConstructor
public class GaoPointRuleController {

    private final RoleChecker roleChecker;
    private final GaoStoreService storeService;
    private final GaoPointRuleService ruleService;

    @AOPLog
    @RequestRateLimit
    @RequireGaoPermission(GaoPermissionCode.POINT_RULE_READ)
    @PostMapping("/rule/list")
    public PageResult<GaoPointRule> list(@RequestBody Page<GaoPointRule> page) {
        TimiException.required(page, "not found page");
        // Non-managers have their store id forced into the equality example, so paging only
        // returns their own store's rules. Global managers page with whatever example they sent.
        if (!isGlobalManager()) {
            // When the page has no example, a new empty rule is used so the store filter can still
            // be set.
            GaoPointRule example = TimiJava.defaultIfNull(page.getEqualsExample(), new GaoPointRule());
            example.setStoreId(resolveStoreId(null));
            page.setEqualsExample(example);
        }
        return ruleService.page(page);
    }

    @AOPLog
    @RequestRateLimit
    @RequireGaoPermission(GaoPermissionCode.POINT_RULE_READ)
    @PostMapping("/rule/detail")
    public GaoPointRule detail(@RequestParam String id) {
        GaoPointRule rule = ruleService.get(id);
        TimiException.required(rule, "not found point rule");
        checkStore(rule.getStoreId());
        return rule;
    }

    @AOPLog
    @RequestRateLimit
    @RequireGaoPermission(GaoPermissionCode.POINT_RULE_CREATE)
    @PostMapping("/rule/create")
    public String create(@RequestBody GaoPointRule rule) {
        // Non-managers always create rules under their own store, whatever storeId the body
        // carries.
        rule.setStoreId(resolveStoreId(rule.getStoreId()));
        ruleService.create(rule);
        // The id is read after create returns, so the caller receives the id as it stands once
        // creation finishes.
        return rule.getId();
    }

    @AOPLog
    @RequestRateLimit
    @RequireGaoPermission(GaoPermissionCode.POINT_RULE_UPDATE)
    @PostMapping("/rule/update")
    public void update(@RequestBody GaoPointRule rule) {
        // The incoming store id is replaced for non-managers, the same way as in create.
        rule.setStoreId(resolveStoreId(rule.getStoreId()));
        ruleService.update(rule);
    }

    @AOPLog
    @RequestRateLimit
    @RequireGaoPermission(GaoPermissionCode.POINT_RULE_UPDATE)
    @PostMapping("/rule/sort")
    public void sort(@RequestBody List<String> idList) {
        // Every listed rule must belong to the caller's store before any reordering happens. For
        // example, ids [r1, r2] where r2 is in another store fail at r2, and sort is not called. A
        // null list skips the checks and goes straight to sort.
        if (idList != null) {
            for (GaoPointRule rule : ruleService.listByIdList(idList)) {
                checkStore(rule.getStoreId());
            }
        }
        ruleService.sort(idList);
    }

    @AOPLog
    @RequestRateLimit
    @RequireGaoPermission(GaoPermissionCode.POINT_RULE_DELETE)
    @PostMapping("/rule/delete")
    public void delete(@RequestParam String id) {
        GaoPointRule rule = ruleService.get(id);
        TimiException.required(rule, "not found point rule");
        // The store check runs after the existence check and before deletion.
        checkStore(rule.getStoreId());
        ruleService.delete(id);
    }

    private String resolveStoreId(String requestedStoreId) {
        if (isGlobalManager()) {
            return requestedStoreId;
        }
        return storeService.getBelongIdByRequiredLoginUserId();
    }

    private void checkStore(String storeId) {
        if (!isGlobalManager()) {
            // Passing null to resolveStoreId is harmless here, because this branch only runs for
            // non-managers, whose own store is returned regardless.
            TimiException.requiredTrue(resolveStoreId(null).equals(storeId), "无权操作其他门店数据");
        }
    }

    private boolean isGlobalManager() {
        return roleChecker.hasAny(ModuleCode.GAO, GaoRoleCode.GLOBAL_MANAGER.name());
    }

}
