/*
 * Response body pairing the server clock and sampling interval with one status snapshot.
 */
package com.quameria.api.modules.system.vo;

import lombok.Data;

@Data
public class SystemStatusSnapshotView {

    private long serverTime;
    private int sampleRateMs;

    /**
     * Created empty up front, so the field is not null before a setter runs.
     */
    private SystemStatusDataView.Snapshot snapshot = new SystemStatusDataView.Snapshot();
}
