/*
 * Data-access interface for Journal rows keyed by String, with an added lookup of several rows by
 * an array of Long ids.
 */
package com.quameria.api.modules.journal.mapper;

import com.quameria.api.modules.journal.entity.Journal;
import com.quameria.spring.mapper.BaseMapper;

import java.util.List;

public interface JournalMapper extends BaseMapper<Journal, String> {

    List<Journal> listByIds(Long[] ids);
}
