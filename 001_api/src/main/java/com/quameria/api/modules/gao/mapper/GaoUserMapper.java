/*
 * Declares no methods beyond BaseMapper, typed for users with String ids.
 */
package com.quameria.api.modules.gao.mapper;

import com.quameria.api.modules.gao.entity.GaoUser;
import com.quameria.spring.mapper.BaseMapper;

public interface GaoUserMapper extends BaseMapper<GaoUser, String> {

}
