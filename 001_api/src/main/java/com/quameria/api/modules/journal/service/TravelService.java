/*
 * Service contract for Travel entities with String keys that adds nothing beyond BaseService.
 */
package com.quameria.api.modules.journal.service;

import com.quameria.api.modules.journal.entity.Travel;
import com.quameria.spring.service.BaseService;

public interface TravelService extends BaseService<Travel, String> {}
