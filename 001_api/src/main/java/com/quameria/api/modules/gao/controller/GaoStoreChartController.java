/*
 * Serves read-only statistics for store charts: customer daily trends, customer gender split, and
 * daily, numeric-value and calendar views of event records. Every endpoint is a POST tagged
 * STAT_READ that makes one GaoStoreChartService call and returns its list of view objects
 * unchanged.
 */
package com.quameria.api.modules.gao.controller;

import com.quameria.api.modules.gao.annotation.RequireGaoPermission;
import com.quameria.api.modules.gao.bean.GaoPermissionCode;
import com.quameria.api.modules.gao.service.GaoStoreChartService;
import com.quameria.api.modules.gao.vo.GaoCustomerDailyStateView;
import com.quameria.api.modules.gao.vo.GaoCustomerGenderStatView;
import com.quameria.api.modules.gao.vo.GaoEventRecordCalendarView;
import com.quameria.api.modules.gao.vo.GaoEventRecordDailyStatView;
import com.quameria.api.modules.gao.vo.GaoEventRecordNumberValueDailyStatView;
import com.quameria.api.modules.gao.vo.GaoStoreChartReq;
import com.quameria.spring.annotation.AOPLog;
import com.quameria.spring.annotation.RequestRateLimit;

import java.util.List;

import lombok.AllArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 门店统计图表
 */
@RestController
@AllArgsConstructor(onConstructor = @__(@Autowired))
@RequestMapping("/gao/store/chart")
public class GaoStoreChartController {

    /**
     * The sole dependency, injected via the Lombok constructor. All aggregation happens in the
     * service.
     */
    private final GaoStoreChartService service;

    @AOPLog
    @RequestRateLimit
    @RequireGaoPermission(GaoPermissionCode.STAT_READ)
    @PostMapping("/customer/daily")
    public List<GaoCustomerDailyStateView> customerDaily(@RequestBody GaoStoreChartReq req) {
        // Filters arrive as a JSON GaoStoreChartReq body, the same request type the three
        // event-record endpoints below take.
        return service.customerDailyTrend(req);
    }

    @AOPLog
    @RequestRateLimit
    @RequireGaoPermission(GaoPermissionCode.STAT_READ)
    @PostMapping("/customer/gender")
    public List<GaoCustomerGenderStatView> customerGender(@RequestParam String storeId) {
        // Unlike the other chart endpoints, this one takes only a required storeId query parameter
        // and no body. As a result no date range or other filter reaches the service.
        return service.customerGender(storeId);
    }

    @AOPLog
    @RequestRateLimit
    @RequireGaoPermission(GaoPermissionCode.STAT_READ)
    @PostMapping("/event/record/daily")
    public List<GaoEventRecordDailyStatView> eventRecordDaily(@RequestBody GaoStoreChartReq req) {
        // Takes the same request shape as the customer trend but reads from event records,
        // returning one daily stat view per entry the service produces.
        return service.eventRecordDailyStat(req);
    }

    @AOPLog
    @RequestRateLimit
    @RequireGaoPermission(GaoPermissionCode.STAT_READ)
    @PostMapping("/event/record/number-value/daily")
    public List<GaoEventRecordNumberValueDailyStatView> eventRecordNumberValueDaily(@RequestBody GaoStoreChartReq req) {
        // Uses the same request as the daily event count but calls the service's numeric-value
        // variant, which yields GaoEventRecordNumberValueDailyStatView rows.
        return service.eventRecordNumberValueDailyStat(req);
    }

    @AOPLog
    @RequestRateLimit
    @RequireGaoPermission(GaoPermissionCode.STAT_READ)
    @PostMapping("/event/record/calendar")
    public List<GaoEventRecordCalendarView> eventRecordCalendar(@RequestBody GaoStoreChartReq req) {
        // Returns a calendar-shaped result from the same request type as
        // GaoEventRecordCalendarView entries.
        return service.eventRecordCalendar(req);
    }
}
