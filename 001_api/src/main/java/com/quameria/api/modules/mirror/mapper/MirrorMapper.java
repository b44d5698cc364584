/*
 * Mirror data access keyed by String, with every operation inherited from BaseMapper.
 */
package com.quameria.api.modules.mirror.mapper;

import com.quameria.api.modules.mirror.entity.Mirror;
import com.quameria.spring.mapper.BaseMapper;

public interface MirrorMapper extends BaseMapper<Mirror, String> {

}
