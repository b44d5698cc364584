/*
 * Adds point rule lookups: a batch fetch by ids, and the rules for one store and event, filtered
 * against a caller-supplied now value.
 */
package com.quameria.api.modules.gao.mapper;

import com.quameria.api.modules.gao.entity.GaoPointRule;
import com.quameria.spring.mapper.BaseMapper;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface GaoPointRuleMapper extends BaseMapper<GaoPointRule, String> {

    List<GaoPointRule> selectByIdList(Collection<String> idList);

    List<GaoPointRule> selectActiveByStoreIdAndEventId(
        @Param("storeId") String storeId,
        @Param("eventId") String eventId,
        @Param("now") long now
    );

}
