/*
 * Declares the queries over event records: counts and number-value sums per store, customer, event
 * and time window, an update that stores earned points on one record, and a count and update keyed
 * by store and registered date value that carry a business day number. Paged listings and rankings
 * come as count/select pairs sharing one page object, and chart and calendar queries take either a
 * store-level or a customer-level request.
 */
package com.quameria.api.modules.gao.mapper;

import com.quameria.api.modules.gao.entity.GaoEventRecord;
import com.quameria.api.modules.gao.vo.GaoCustomerChartReq;
import com.quameria.api.modules.gao.vo.GaoCustomerEventRankView;
import com.quameria.api.modules.gao.vo.GaoEventRecordCalendarView;
import com.quameria.api.modules.gao.vo.GaoEventRecordDailyStatView;
import com.quameria.api.modules.gao.vo.GaoEventRecordNumberValueDailyStatView;
import com.quameria.api.modules.gao.vo.GaoEventRecordPage;
import com.quameria.api.modules.gao.vo.GaoEventRecordRankPage;
import com.quameria.api.modules.gao.vo.GaoStoreChartReq;
import com.quameria.spring.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface GaoEventRecordMapper extends BaseMapper<GaoEventRecord, String> {

  Long count(String storeId, String customerId, String eventId, Long beginAt, Long endAt);

  Long countByEventIdAndNumberValue(String eventId);

  Long sumNumberValue(@Param("storeId") String storeId,
                      @Param("customerId") String customerId,
                      @Param("eventId") String eventId,
                      @Param("beginAt") Long beginAt,
                      @Param("endAt") Long endAt);

  /**
   * Writes the earned point value onto the record with this id; the void return gives the caller
   * no row count to check.
   */
  void updateEarnedPointValue(@Param("id") String id,
                              @Param("earnedPointValue") Long earnedPointValue);

  Long countByStoreIdAndRegisteredDateValue(@Param("storeId") String storeId,
                                            @Param("registeredDateValue") Integer registeredDateValue);

  /**
   * Assigns one business day number to a store's records for a registered date value, the same key
   * countByStoreIdAndRegisteredDateValue counts on.
   */
  void updateBusinessDayNoByStoreIdAndRegisteredDateValue(@Param("storeId") String storeId,
                                                          @Param("registeredDateValue") Integer registeredDateValue,
                                                          @Param("businessDayNo") Long businessDayNo);

  /**
   * countByRange returns a primitive long, while sumNumberValueByRange returns a boxed Long that a
   * caller must handle as possibly null.
   */
  long countByRange(GaoEventRecordPage page);

  List<GaoEventRecord> selectByRange(GaoEventRecordPage page);

  Long sumNumberValueByRange(GaoEventRecordPage page);

  /**
   * Rankings use their own page type and return per-customer rank views instead of records.
   */
  long countRankByRange(GaoEventRecordRankPage rankPage);

  List<GaoCustomerEventRankView> selectRankByRange(GaoEventRecordRankPage rankPage);

  /**
   * Store-wide daily statistics and calendar views take a GaoStoreChartReq; the customer variants
   * below take a GaoCustomerChartReq.
   */
  List<GaoEventRecordDailyStatView> stateDailyByRange(GaoStoreChartReq req);

  List<GaoEventRecordNumberValueDailyStatView> stateNumberValueDailyByRange(GaoStoreChartReq req);

  List<GaoEventRecordCalendarView> selectCalendarByRange(GaoStoreChartReq req);

  List<GaoEventRecordDailyStatView> stateCustomerDailyByRange(GaoCustomerChartReq req);

  List<GaoEventRecordCalendarView> selectCustomerCalendarByRange(GaoCustomerChartReq req);

}
