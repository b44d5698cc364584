/*
 * Adds one query to the inherited String-keyed mapper: loading the event-role relations for a
 * whole collection of event ids in a single call.
 */
package com.quameria.api.modules.gao.mapper;

import com.quameria.api.modules.gao.entity.GaoEventRoleRelation;
import com.quameria.spring.mapper.BaseMapper;

import java.util.Collection;
import java.util.List;

public interface GaoEventRoleRelationMapper extends BaseMapper<GaoEventRoleRelation, String> {

  List<GaoEventRoleRelation> selectAllByEventIdList(Collection<String> eventIdList);

}
