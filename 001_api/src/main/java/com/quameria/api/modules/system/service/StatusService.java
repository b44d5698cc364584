package com.quameria.api.modules.system.service;

import com.quameria.api.modules.system.vo.SystemStatusHistoryView;
import com.quameria.api.modules.system.vo.SystemStatusSnapshotView;

/**
 * 系统状态服务接口
 */
public interface StatusService {

    /**
     * Snapshot of current status, scoped by a period given as text.
     */
    SystemStatusSnapshotView getStatus(String period);

    /**
     * History within a period, sampled at the given interval.
     */
    SystemStatusHistoryView getStatusHistory(String period, String interval);
}
