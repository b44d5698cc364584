/*
 * Service contract for Journal entities with String keys that adds nothing beyond BaseService.
 */
package com.quameria.api.modules.journal.service;

import com.quameria.api.modules.journal.entity.Journal;
import com.quameria.spring.service.BaseService;

public interface JournalService extends BaseService<Journal, String> {}
