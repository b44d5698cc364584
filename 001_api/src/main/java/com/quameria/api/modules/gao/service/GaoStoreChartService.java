package com.quameria.api.modules.gao.service;

import com.quameria.api.modules.gao.vo.GaoCustomerDailyStateView;
import com.quameria.api.modules.gao.vo.GaoCustomerGenderStatView;
import com.quameria.api.modules.gao.vo.GaoEventRecordCalendarView;
import com.quameria.api.modules.gao.vo.GaoEventRecordDailyStatView;
import com.quameria.api.modules.gao.vo.GaoEventRecordNumberValueDailyStatView;
import com.quameria.api.modules.gao.vo.GaoStoreChartReq;

import java.util.List;

/**
 * 店铺维度图表统计服务
 */
public interface GaoStoreChartService {

    /**
     * 用户状态每日变化趋势
     *
     * @param req 店铺图表请求
     * @return 每日状态统计列表
     */
    List<GaoCustomerDailyStateView> customerDailyTrend(GaoStoreChartReq req);

    /**
     * 用户性别占比
     *
     * @param storeId 店铺 ID
     * @return 性别统计列表
     */
    List<GaoCustomerGenderStatView> customerGender(String storeId);

    /**
     * 服务记录每日趋势
     *
     * @param req 店铺图表请求
     * @return 每日服务记录统计列表
     */
    List<GaoEventRecordDailyStatView> eventRecordDailyStat(GaoStoreChartReq req);

    /**
     * 服务每日数值统计
     *
     * @param req 店铺图表请求
     * @return 每日数值统计列表
     */
    List<GaoEventRecordNumberValueDailyStatView> eventRecordNumberValueDailyStat(GaoStoreChartReq req);

    /**
     * 店铺每日事件记录数值日历
     *
     * @param req 店铺图表请求
     * @return 每日数值日历列表
     */
    List<GaoEventRecordCalendarView> eventRecordCalendar(GaoStoreChartReq req);
}
