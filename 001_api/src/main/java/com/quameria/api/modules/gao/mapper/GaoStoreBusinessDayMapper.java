/*
 * Reads and renumbers a store's business days, each keyed by store id and an integer date value,
 * and every statement skips soft-deleted rows whose deleted_at is set. For renumbering from a date
 * it offers the highest OPEN number before that date, a clear of numbers from the date onward, and
 * the OPEN days from the date in ascending order.
 */
package com.quameria.api.modules.gao.mapper;

import com.quameria.api.modules.gao.entity.GaoStoreBusinessDay;
import com.quameria.spring.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

public interface GaoStoreBusinessDayMapper extends BaseMapper<GaoStoreBusinessDay, String> {

  /**
   * LIMIT 1 returns at most one row even if a store has duplicate rows for a date; no match gives
   * null.
   */
  @Select("""
      SELECT * FROM `gao_store_business_day`
      WHERE `store_id` = #{storeId}
        AND `date_value` = #{dateValue}
        AND `deleted_at` IS NULL
      LIMIT 1
      """)
  GaoStoreBusinessDay selectByStoreIdAndDateValue(@Param("storeId") String storeId, @Param("dateValue") Integer dateValue);

  /**
   * MAX skips NULL numbers and non-OPEN days and yields NULL over no rows, so this returns null
   * when nothing precedes the date; e.g. OPEN days numbered 4 and 5 plus a CLOSED one give 5.
   */
  @Select("""
      SELECT MAX(`business_day_no`) FROM `gao_store_business_day`
      WHERE `store_id` = #{storeId}
        AND `date_value` < #{dateValue}
        AND `status` = 'OPEN'
        AND `deleted_at` IS NULL
      """)
  Long selectLastBusinessDayNoBefore(@Param("storeId") String storeId, @Param("dateValue") Integer dateValue);

  /**
   * The start date itself is included (>=) with no upper bound, and ascending date order makes
   * list order follow the calendar.
   */
  @Select("""
      SELECT * FROM `gao_store_business_day`
      WHERE `store_id` = #{storeId}
        AND `date_value` >= #{beginDateValue}
        AND `status` = 'OPEN'
        AND `deleted_at` IS NULL
      ORDER BY `date_value` ASC
      """)
  List<GaoStoreBusinessDay> selectOpenListFromDate(@Param("storeId") String storeId, @Param("beginDateValue") Integer beginDateValue);

  /**
   * Days of every status on or after the start date are cleared, so a day switched to CLOSED
   * keeps no number. updated_at is in epoch milliseconds, e.g. 1700000000.1234 s becomes
   * 1700000000123.
   */
  @Update("""
      UPDATE `gao_store_business_day`
      SET `business_day_no` = NULL,
          `updated_at` = ROUND(UNIX_TIMESTAMP(CURRENT_TIMESTAMP(3)) * 1000)
      WHERE `store_id` = #{storeId}
        AND `date_value` >= #{beginDateValue}
        AND `deleted_at` IS NULL
      """)
  void clearBusinessDayNoFromDate(@Param("storeId") String storeId, @Param("beginDateValue") Integer beginDateValue);

  /**
   * Both bounds are inclusive and days of every status are returned, unlike
   * selectOpenListFromDate.
   */
  @Select("""
      SELECT * FROM `gao_store_business_day`
      WHERE `store_id` = #{storeId}
        AND `date_value` >= #{beginDateValue}
        AND `date_value` <= #{endDateValue}
        AND `deleted_at` IS NULL
      ORDER BY `date_value` ASC
      """)
  List<GaoStoreBusinessDay> selectByStoreIdAndDateRange(@Param("storeId") String storeId, @Param("beginDateValue") Integer beginDateValue, @Param("endDateValue") Integer endDateValue);

}
