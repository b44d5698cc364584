/*
 * Serves a single customer's chart data over a time range. Each public method first runs the
 * shared request check, then hands the same request object to one event-record mapper query and
 * returns its rows as they come.
 */
package com.quameria.api.modules.gao.service.implement;

import com.quameria.api.modules.gao.mapper.GaoEventRecordMapper;
import com.quameria.api.modules.gao.service.GaoCustomerChartService;
import com.quameria.api.modules.gao.vo.GaoCustomerChartReq;
import com.quameria.api.modules.gao.vo.GaoEventRecordCalendarView;
import com.quameria.api.modules.gao.vo.GaoEventRecordDailyStatView;
import com.quameria.java.bean.timi.TimiException;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * 用户维度图表统计服务实现
 */
@Service
@RequiredArgsConstructor
public class GaoCustomerChartServiceImplement implements GaoCustomerChartService {

    /**
     * The only collaborator, shared by both queries; Lombok builds the constructor that injects it
     * because the field is final.
     */
    private final GaoEventRecordMapper eventRecordMapper;

    @Override
    public List<GaoEventRecordDailyStatView> eventRecordDailyStat(GaoCustomerChartReq req) {
        checkRangeReq(req);
        return eventRecordMapper.stateCustomerDailyByRange(req);
    }

    @Override
    public List<GaoEventRecordCalendarView> eventRecordCalendar(GaoCustomerChartReq req) {
        checkRangeReq(req);
        return eventRecordMapper.selectCustomerCalendarByRange(req);
    }

    /**
     * Checks the request itself before its fields, and every field before the comparison. A range
     * where beginAt equals endAt passes, for example 100 and 100. A reversed range, such as
     * beginAt 200 with endAt 100, fails.
     */
    private void checkRangeReq(GaoCustomerChartReq req) {
        TimiException.required(req, "not found req");
        TimiException.required(req.getStoreId(), "not found req.storeId");
        TimiException.required(req.getCustomerId(), "not found req.customerId");
        TimiException.required(req.getBeginAt(), "not found req.beginAt");
        TimiException.required(req.getEndAt(), "not found req.endAt");
        TimiException.requiredTrue(req.getBeginAt() <= req.getEndAt(), "req.endAt lt req.beginAt");
    }
}
