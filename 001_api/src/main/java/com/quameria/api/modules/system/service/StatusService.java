package com.quameria.api.modules.system.service;

import com.quameria.api.modules.system.vo.SystemStatusHistoryView;
import com.quameria.api.modules.system.vo.SystemStatusSnapshotView;

/**
 * 系统状态服务接口
 */
public interface StatusService {

    /**
     * Snapshot of current status, limited to the metrics named in the text.
     */
    SystemStatusSnapshotView getStatus(String metrics);

    /**
     * History of the named metrics within a window.
     */
    SystemStatusHistoryView getStatusHistory(String window, String metrics);
}
