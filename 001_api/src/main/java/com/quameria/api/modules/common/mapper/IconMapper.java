/*
 * Mapper for Icon rows using only BaseMapper's generic String-keyed operations.
 */
package com.quameria.api.modules.common.mapper;

import com.quameria.api.modules.common.entity.Icon;
import com.quameria.spring.mapper.BaseMapper;

public interface IconMapper extends BaseMapper<Icon, String> {
}
