/*
 * Mapper for Multilingual rows: BaseMapper's generic String-keyed operations plus a lookup of
 * several rows at once from an id list.
 */
package com.quameria.api.modules.common.mapper;

import com.quameria.api.modules.common.entity.Multilingual;
import com.quameria.spring.mapper.BaseMapper;

import java.util.List;

public interface MultilingualMapper extends BaseMapper<Multilingual, String> {

    List<Multilingual> selectByIdList(List<String> id);

}
