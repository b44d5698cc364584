/*
 * Data-access interface for TravelLocation rows keyed by String, with an added lookup of several
 * rows by Long ids.
 */
package com.quameria.api.modules.journal.mapper;

import com.quameria.api.modules.journal.entity.TravelLocation;
import com.quameria.spring.mapper.BaseMapper;

import java.util.List;

public interface TravelLocationMapper extends BaseMapper<TravelLocation, String> {

    List<TravelLocation> listByIds(Long[] ids);
}
