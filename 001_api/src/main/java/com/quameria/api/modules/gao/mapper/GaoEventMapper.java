/*
 * Adds event lookups to the inherited String-keyed mapper: a batch fetch by ids and a per-store
 * list filtered against a caller-supplied now value.
 */
package com.quameria.api.modules.gao.mapper;

import com.quameria.api.modules.gao.entity.GaoEvent;
import com.quameria.spring.mapper.BaseMapper;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface GaoEventMapper extends BaseMapper<GaoEvent, String> {

  List<GaoEvent> selectByIdList(Collection<String> idList);

  List<GaoEvent> selectValidList(@Param("storeId") String storeId, @Param("now") Long now);

}
