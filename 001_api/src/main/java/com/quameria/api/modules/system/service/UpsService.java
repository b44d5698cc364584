/*
 * Declares UPS queries: the current status, and history over a range given as text.
 */
package com.quameria.api.modules.system.service;

import com.quameria.api.modules.system.vo.ups.UpsHistoryView;
import com.quameria.api.modules.system.vo.ups.UpsStatusView;

/**
 * UPS 服务
 */
public interface UpsService {

    UpsStatusView getStatus();

    UpsHistoryView getHistory(String range);
}
