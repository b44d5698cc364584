/*
 * Exposes CRUD and date-range lookups for store business-day records as POST endpoints under
 * /gao/store/business/day. Each method hands its input straight to GaoStoreBusinessDayService and
 * returns the result. Reads are tagged STORE_READ, create and update STORE_UPDATE, and delete
 * STORE_DELETE, so no separate create code is used for business days.
 */
package com.quameria.api.modules.gao.controller;

import com.quameria.api.modules.gao.annotation.RequireGaoPermission;
import com.quameria.api.modules.gao.bean.GaoPermissionCode;
import com.quameria.api.modules.gao.entity.GaoStoreBusinessDay;
import com.quameria.api.modules.gao.service.GaoStoreBusinessDayService;
import com.quameria.spring.annotation.AOPLog;
import com.quameria.spring.annotation.RequestRateLimit;
import com.quameria.spring.bean.Page;
import com.quameria.spring.bean.PageResult;

import java.util.List;

import lombok.AllArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 门店营业日
 */
@RestController
@AllArgsConstructor(onConstructor = @__(@Autowired))
@RequestMapping("/gao/store/business/day")
public class GaoStoreBusinessDayController {

    private final GaoStoreBusinessDayService service;

    @AOPLog
    @RequestRateLimit
    @RequireGaoPermission(GaoPermissionCode.STORE_READ)
    @PostMapping("/list")
    public PageResult<GaoStoreBusinessDay> list(@RequestBody Page<GaoStoreBusinessDay> page) {
        // The whole paging request, including any filter examples it carries, is passed on
        // unchanged. The controller adds no store scoping of its own.
        return service.page(page);
    }

    @AOPLog
    @RequestRateLimit
    @RequireGaoPermission(GaoPermissionCode.STORE_READ)
    @PostMapping("/calendar")
    public List<GaoStoreBusinessDay> calendar(
        @RequestParam String storeId,
        @RequestParam Integer beginDateValue,
        @RequestParam Integer endDateValue
    ) {
        // All three are required request parameters, so Spring rejects a call missing any of them
        // before the service is reached.
        return service.listByDateRange(storeId, beginDateValue, endDateValue);
    }

    @AOPLog
    @RequestRateLimit
    @RequireGaoPermission(GaoPermissionCode.STORE_READ)
    @PostMapping("/detail")
    public GaoStoreBusinessDay detail(@RequestParam String id) {
        return service.get(id);
    }

    @AOPLog
    @RequestRateLimit
    @RequireGaoPermission(GaoPermissionCode.STORE_UPDATE)
    @PostMapping("/create")
    public String create(@RequestBody GaoStoreBusinessDay businessDay) {
        service.create(businessDay);
        // The id is read from the same object after create returns, so the response carries
        // whatever id the service set on it during creation.
        return businessDay.getId();
    }

    @AOPLog
    @RequestRateLimit
    @RequireGaoPermission(GaoPermissionCode.STORE_UPDATE)
    @PostMapping("/update")
    public void update(@RequestBody GaoStoreBusinessDay businessDay) {
        service.update(businessDay);
    }

    @AOPLog
    @RequestRateLimit
    @RequireGaoPermission(GaoPermissionCode.STORE_DELETE)
    @PostMapping("/delete")
    public void delete(@RequestParam String id) {
        // Deletion is by id alone, with no check here that the record belongs to the caller's
        // store.
        service.delete(id);
    }
}
