/*
 * Manages events under /gao/event: paging, detail, create, update, reordering and deletion, plus a
 * per-store list of valid events. Events are enriched with role code lists from GaoEventService,
 * in one batch for a page and singly for detail. Write endpoints follow a store rule. Callers
 * without GLOBAL_MANAGER get their logged-in user's store written into the event on create and
 * update. On delete, such callers must belong to the event's store.
 */
package com.quameria.api.modules.gao.controller;

import com.quameria.api.bean.ModuleCode;
import com.quameria.api.modules.gao.annotation.RequireGaoPermission;
import com.quameria.api.modules.gao.bean.GaoPermissionCode;
import com.quameria.api.modules.gao.bean.GaoRoleCode;
import com.quameria.api.modules.gao.entity.GaoEvent;
import com.quameria.api.modules.gao.service.GaoEventService;
import com.quameria.api.modules.gao.service.GaoStoreService;
import com.quameria.api.modules.user.service.RoleChecker;
import com.quameria.api.modules.user.service.UserLoginService;
import com.quameria.java.bean.timi.TimiException;
import com.quameria.spring.annotation.AOPLog;
import com.quameria.spring.annotation.RequestRateLimit;
import com.quameria.spring.bean.Page;
import com.quameria.spring.bean.PageResult;
import com.quameria.spring.entity.UUIDEntity;

import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/gao/event")
@RequiredArgsConstructor
public class GaoEventController {

    private final GaoEventService service;
    private final RoleChecker roleChecker;
    private final GaoStoreService gaoStoreService;
    private final UserLoginService userLoginService;

    /**
     * 分页查询事件
     */
    @AOPLog
    @RequestRateLimit
    @RequireGaoPermission(GaoPermissionCode.EVENT_READ)
    @PostMapping("/list")
    public PageResult<GaoEvent> list(@RequestBody Page<GaoEvent> page) {
        PageResult<GaoEvent> result = service.page(page);
        // Role codes for the whole page come from one call keyed by event id. Ids are not
        // de-duplicated here, and events with no entry get null from Map.get.
        Map<String, List<String>> roleMap = service.mapRoleCodeListByEventIdList(result.getList().stream().map(UUIDEntity::getId).toList());
        for (GaoEvent event : result.getList()) {
            event.setRoleCodeList(roleMap.get(event.getId()));
        }
        return result;
    }

    /**
     * 查询门店有效事件
     */
    @AOPLog
    @RequestRateLimit
    @PostMapping("/list/valid")
    public List<GaoEvent> listValid(@RequestParam String storeId) {
        // Returns the service's valid events for the store as they are, without attaching role
        // codes.
        return service.listValid(storeId);
    }

    /**
     * 查询事件详情
     */
    @AOPLog
    @RequestRateLimit
    @RequireGaoPermission(GaoPermissionCode.EVENT_READ)
    @PostMapping("/detail")
    public GaoEvent detail(@RequestParam String id) {
        GaoEvent event = service.get(id);
        TimiException.required(event, "not found event");
        // Detail attaches role codes with a single per-event call, not the map used by list.
        event.setRoleCodeList(service.listRoleCode(event.getId()));
        return event;
    }

    /**
     * 创建事件
     */
    @AOPLog
    @RequestRateLimit
    @RequireGaoPermission(GaoPermissionCode.EVENT_CREATE)
    @PostMapping("/create")
    public void create(@RequestBody GaoEvent event) {
        if (!roleChecker.hasAny(ModuleCode.GAO, GaoRoleCode.GLOBAL_MANAGER.name())) {
            // Callers who are not global managers have the store id from the body overwritten by
            // their own store before the event is saved.
            event.setStoreId(gaoStoreService.getByUserId(userLoginService.getRequireLoginUserId()).getId());
        }
        service.create(event);
    }

    /**
     * 更新事件
     */
    @AOPLog
    @RequestRateLimit
    @RequireGaoPermission(GaoPermissionCode.EVENT_UPDATE)
    @PostMapping("/update")
    public void update(@RequestBody GaoEvent event) {
        if (!roleChecker.hasAny(ModuleCode.GAO, GaoRoleCode.GLOBAL_MANAGER.name())) {
            // Uses the same pinning as create, applied before service.update, so an event body
            // naming another store is saved under the caller's store.
            event.setStoreId(gaoStoreService.getByUserId(userLoginService.getRequireLoginUserId()).getId());
        }
        service.update(event);
    }

    /**
     * 按 ID 列表顺序排序事件
     */
    @AOPLog
    @RequestRateLimit
    @RequireGaoPermission(GaoPermissionCode.EVENT_UPDATE)
    @PostMapping("/sort")
    public void sort(@RequestBody List<String> idList) {
        // The position of each id in the request body determines the new order of the events.
        service.sort(idList);
    }

    /**
     * 删除事件
     */
    @AOPLog
    @RequestRateLimit
    @RequireGaoPermission(GaoPermissionCode.EVENT_DELETE)
    @PostMapping("/delete")
    public void delete(@RequestParam String id) {
        // The event is loaded first, so its storeId can be compared with the caller's store before
        // anything is removed.
        GaoEvent event = service.get(id);
        TimiException.required(event, "not found event");
        if (!roleChecker.hasAny(ModuleCode.GAO, GaoRoleCode.GLOBAL_MANAGER.name())) {
            // For callers who are not global managers, the caller's store id must equal the
            // event's storeId. Otherwise the check fails with a message saying other stores' data
            // may not be operated on. Global managers skip this check entirely.
            TimiException.requiredTrue(gaoStoreService.getBelongIdByRequiredLoginUserId().equals(event.getStoreId()), "无权操作其他门店数据");
        }
        service.delete(id);
    }
}
