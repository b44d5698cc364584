/*
 * Serves a store's chart data by checking the request and passing it on to the customer service or
 * the event-record mapper. Every date-range query first goes through checkRangeReq, which needs a
 * store id and a begin and end with the begin not after the end. The gender breakdown needs only a
 * store id. The request is passed to the mapper queries as it is, and only customerDailyTrend
 * copies it into a separate request type.
 */
package com.quameria.api.modules.gao.service.implement;

import com.quameria.api.modules.gao.mapper.GaoEventRecordMapper;
import com.quameria.api.modules.gao.service.GaoCustomerService;
import com.quameria.api.modules.gao.service.GaoStoreChartService;
import com.quameria.api.modules.gao.vo.GaoCustomerDailyStateView;
import com.quameria.api.modules.gao.vo.GaoCustomerGenderStatView;
import com.quameria.api.modules.gao.vo.GaoCustomerTrendStateReq;
import com.quameria.api.modules.gao.vo.GaoEventRecordCalendarView;
import com.quameria.api.modules.gao.vo.GaoEventRecordDailyStatView;
import com.quameria.api.modules.gao.vo.GaoEventRecordNumberValueDailyStatView;
import com.quameria.api.modules.gao.vo.GaoStoreChartReq;
import com.quameria.java.bean.timi.TimiException;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * 门店图表 service 实现
 * <p>按门店维度聚合客户和登记数据
 */
@Service
@RequiredArgsConstructor
public class GaoStoreChartServiceImplement implements GaoStoreChartService {

    /**
     * Supplies the customer daily trend and gender statistics.
     */
    private final GaoCustomerService customerService;
    /**
     * Runs the daily, number-value and calendar queries over event records.
     */
    private final GaoEventRecordMapper eventRecordMapper;

    @Override
    public List<GaoCustomerDailyStateView> customerDailyTrend(GaoStoreChartReq req) {
        checkRangeReq(req);

        // The chart's begin and end become the created-at bounds of the customer trend query,
        // scoped to the same store.
        GaoCustomerTrendStateReq stateReq = new GaoCustomerTrendStateReq();
        stateReq.setStoreId(req.getStoreId());
        stateReq.setBeginCreatedAt(req.getBeginAt());
        stateReq.setEndCreatedAt(req.getEndAt());
        return customerService.stateDailyTrend(stateReq);
    }

    @Override
    public List<GaoCustomerGenderStatView> customerGender(String storeId) {
        TimiException.required(storeId, "not found storeId");
        // Covers all of the store's customers, with no date range.
        return customerService.stateGender(storeId);
    }

    @Override
    public List<GaoEventRecordDailyStatView> eventRecordDailyStat(GaoStoreChartReq req) {
        checkRangeReq(req);
        // The whole chart request, including the store id and range, is handed to the mapper
        // query.
        return eventRecordMapper.stateDailyByRange(req);
    }

    @Override
    public List<GaoEventRecordNumberValueDailyStatView> eventRecordNumberValueDailyStat(GaoStoreChartReq req) {
        checkRangeReq(req);
        return eventRecordMapper.stateNumberValueDailyByRange(req);
    }

    @Override
    public List<GaoEventRecordCalendarView> eventRecordCalendar(GaoStoreChartReq req) {
        checkRangeReq(req);
        return eventRecordMapper.selectCalendarByRange(req);
    }

    /**
     * Shared by every range-based chart. Begin equal to end is allowed, while an end before the
     * begin fails.
     */
    private void checkRangeReq(GaoStoreChartReq req) {
        TimiException.required(req, "not found req");
        TimiException.required(req.getStoreId(), "not found req.storeId");
        TimiException.required(req.getBeginAt(), "not found req.beginAt");
        TimiException.required(req.getEndAt(), "not found req.endAt");
        TimiException.requiredTrue(req.getBeginAt() <= req.getEndAt(), "req.endAt lt req.beginAt");
    }
}
