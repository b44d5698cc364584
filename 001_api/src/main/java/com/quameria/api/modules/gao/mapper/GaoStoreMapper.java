/*
 * Declares store queries beyond BaseMapper: a batch fetch by ids, lookup by user id, and the
 * active stores with automatic day closing.
 */
package com.quameria.api.modules.gao.mapper;

import com.quameria.api.modules.gao.entity.GaoStore;
import com.quameria.spring.mapper.BaseMapper;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

public interface GaoStoreMapper extends BaseMapper<GaoStore, String> {

  List<GaoStore> selectByIdList(@Param("idList") Collection<String> idList);

  /**
   * A store still counts while deleted_at is null or lies in the future, compared with the current
   * time in epoch milliseconds from NOW(3).
   */
  @Select("""
      SELECT * FROM `gao_store`
      WHERE `auto_closed_day` = TRUE
        AND `status` = 'ACTIVE' 
        AND (`deleted_at` IS NULL OR FLOOR(UNIX_TIMESTAMP(NOW(3)) * 1000) < `deleted_at`) 
      """)
  List<GaoStore> selectAllByAutoClosedDay();

  GaoStore selectByUserId(@Param("userId") String userId);

}
