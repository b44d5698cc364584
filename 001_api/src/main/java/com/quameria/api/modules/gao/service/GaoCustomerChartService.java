package com.quameria.api.modules.gao.service;

import com.quameria.api.modules.gao.vo.GaoCustomerChartReq;
import com.quameria.api.modules.gao.vo.GaoEventRecordCalendarView;
import com.quameria.api.modules.gao.vo.GaoEventRecordDailyStatView;

import java.util.List;

/**
 * 用户维度图表统计服务
 *
 */
public interface GaoCustomerChartService {

    /**
     * 用户每日事件记录统计
     *
     * @param req 用户图表请求
     * @return 每日事件记录统计列表
     */
    List<GaoEventRecordDailyStatView> eventRecordDailyStat(GaoCustomerChartReq req);

    /**
     * 用户每日事件记录数值日历
     *
     * @param req 用户图表请求
     * @return 每日数值日历列表
     */
    List<GaoEventRecordCalendarView> eventRecordCalendar(GaoCustomerChartReq req);
}
