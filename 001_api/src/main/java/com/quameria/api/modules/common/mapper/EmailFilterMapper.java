/*
 * Mapper for EmailFilter rows, limited to BaseMapper's generic String-keyed operations.
 */
package com.quameria.api.modules.common.mapper;

import com.quameria.api.modules.common.entity.EmailFilter;
import com.quameria.spring.mapper.BaseMapper;

public interface EmailFilterMapper extends BaseMapper<EmailFilter, String> {
}
