/*
 * Service contract for TravelLocation entities with String keys that adds nothing beyond
 * BaseService.
 */
package com.quameria.api.modules.journal.service;

import com.quameria.api.modules.journal.entity.TravelLocation;
import com.quameria.spring.service.BaseService;

public interface TravelLocationService extends BaseService<TravelLocation, String> {}
