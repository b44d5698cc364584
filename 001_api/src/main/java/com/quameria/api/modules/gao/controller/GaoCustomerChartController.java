/*
 * Exposes two POST endpoints under /gao/customer/chart that take the same GaoCustomerChartReq body
 * and pass it unchanged to GaoCustomerChartService. One returns per-day event record statistics
 * and the other returns calendar-shaped ones. Both require the STAT_READ permission and carry the
 * same logging and rate-limit annotations, and the controller keeps no state beyond the injected
 * service.
 */
package com.quameria.api.modules.gao.controller;

import com.quameria.api.modules.gao.annotation.RequireGaoPermission;
import com.quameria.api.modules.gao.bean.GaoPermissionCode;
import com.quameria.api.modules.gao.service.GaoCustomerChartService;
import com.quameria.api.modules.gao.vo.GaoCustomerChartReq;
import com.quameria.api.modules.gao.vo.GaoEventRecordCalendarView;
import com.quameria.api.modules.gao.vo.GaoEventRecordDailyStatView;
import com.quameria.spring.annotation.AOPLog;
import com.quameria.spring.annotation.RequestRateLimit;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/gao/customer/chart")
@RequiredArgsConstructor
public class GaoCustomerChartController {

    /**
     * The only collaborator, injected through the Lombok-generated constructor; both endpoints
     * delegate to it without touching the request.
     */
    private final GaoCustomerChartService service;

    /**
     * 按日统计事件记录
     */
    @AOPLog
    @RequestRateLimit
    @RequireGaoPermission(GaoPermissionCode.STAT_READ)
    @PostMapping("/event/record/daily")
    public List<GaoEventRecordDailyStatView> eventRecordDaily(@RequestBody GaoCustomerChartReq req) {
        return service.eventRecordDailyStat(req);
    }

    /**
     * 按日历维度统计事件记录
     */
    @AOPLog
    @RequestRateLimit
    @RequireGaoPermission(GaoPermissionCode.STAT_READ)
    @PostMapping("/event/record/calendar")
    public List<GaoEventRecordCalendarView> eventRecordCalendar(@RequestBody GaoCustomerChartReq req) {
        // Takes the same request type as the daily endpoint; only the service method and the
        // returned view type differ.
        return service.eventRecordCalendar(req);
    }
}
