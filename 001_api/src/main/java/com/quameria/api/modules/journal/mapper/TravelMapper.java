/*
 * Data-access interface for Travel rows keyed by String, with added lookups by an array of Long
 * ids and by status. The @Param names bind each argument inside its query.
 */
package com.quameria.api.modules.journal.mapper;

import com.quameria.api.modules.journal.entity.Travel;
import com.quameria.spring.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface TravelMapper extends BaseMapper<Travel, String> {

    List<Travel> listByIds(@Param("ids") Long[] ids);

    List<Travel> listByStatus(@Param("status") Travel.Status status);
}
