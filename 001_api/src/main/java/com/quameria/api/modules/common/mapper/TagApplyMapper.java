/*
 * Mapper for TagApply rows using only BaseMapper's generic String-keyed operations.
 */
package com.quameria.api.modules.common.mapper;

import com.quameria.api.modules.common.entity.TagApply;
import com.quameria.spring.mapper.BaseMapper;

public interface TagApplyMapper extends BaseMapper<TagApply, String> {
}
