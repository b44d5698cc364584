/*
 * Serves the current UPS reading and a time-filtered history from a shared UpsStatusStore. When
 * the store has no current snapshot yet, it first triggers one collection through UpsStatusTask.
 * Reads copy fields from the store into view objects while holding the store's monitor, so each
 * response sees the store at one moment as long as writers lock the same object. History windows
 * use s, m, h and d suffix rules, clamped between one collection period and
 * UpsStatusTask.MAX_HISTORY_MS.
 */
package com.quameria.api.modules.system.service.implement;

import com.quameria.api.modules.system.bean.UpsStatusStore;
import com.quameria.api.modules.system.service.UpsService;
import com.quameria.api.modules.system.task.UpsStatusTask;
import com.quameria.api.modules.system.vo.ups.UpsHistoryPointView;
import com.quameria.api.modules.system.vo.ups.UpsHistoryView;
import com.quameria.api.modules.system.vo.ups.UpsStatusView;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class UpsServiceImplement implements UpsService {

    private final UpsStatusTask upsStatusTask;
    private final UpsStatusStore upsStatusStore;

    /**
     * Defaults to 3000 ms when the property is absent. It is reported as the sample rate, used as
     * the unit for a bare-number window and used as the smallest allowed window.
     */
    @Value("${ups.collect-rate-ms:3000}")
    private long collectRateMs;

    /**
     * Returns null when the store still has no current snapshot after ensureCurrentSnapshot has
     * run. serverTime is this host's clock, while upsTime comes from the snapshot.
     */
    @Override
    public UpsStatusView getStatus() {
        ensureCurrentSnapshot();

        synchronized (upsStatusStore) {
            UpsStatusStore.Snapshot snapshot = upsStatusStore.getCurrent();

            if (snapshot == null) {
                return null;
            }

            UpsStatusView view = new UpsStatusView();

            view.setServerTime(System.currentTimeMillis());
            view.setUpsTime(snapshot.getUpsTime());

            view.setHostName(snapshot.getHostName());
            view.setCustomer(snapshot.getCustomer());
            view.setVersion(snapshot.getVersion());
            view.setDeviceId(snapshot.getDeviceId());
            view.setUpsType(snapshot.getUpsType());
            view.setMorphological(snapshot.getMorphological());

            view.setIoPhase(snapshot.getIoPhase());
            view.setWorkMode(snapshot.getWorkMode());

            view.setInputVoltage(snapshot.getInputVoltage());
            view.setInputFrequency(snapshot.getInputFrequency());
            view.setOutputVoltage(snapshot.getOutputVoltage());
            view.setOutputFrequency(snapshot.getOutputFrequency());
            view.setOutputLoadPercent(snapshot.getOutputLoadPercent());

            view.setBatteryVoltage(snapshot.getBatteryVoltage());
            view.setBatteryCapacity(snapshot.getBatteryCapacity());
            view.setBatteryRemainTime(snapshot.getBatteryRemainTime());
            view.setTemperature(snapshot.getTemperature());

            view.setBypassActive(snapshot.isBypassActive());
            view.setShutdownActive(snapshot.isShutdownActive());
            view.setOutputOn(snapshot.isOutputOn());
            view.setCharging(snapshot.isCharging());

            view.setFaultType(snapshot.getFaultType());
            view.setFaultKind(snapshot.getFaultKind());
            view.setWarnings(snapshot.getWarnings());

            return view;
        }
    }

    /**
     * Keeps history points whose timestamp is at or after serverTime minus the window, so the
     * window is measured back from now rather than from the newest point. For example, "1h" at
     * server time 10_000_000 keeps points from 6_400_000 on.
     */
    @Override
    public UpsHistoryView getHistory(@Nullable String window) {
        ensureCurrentSnapshot();

        UpsHistoryView view = new UpsHistoryView();

        view.setServerTime(System.currentTimeMillis());
        view.setSampleRateMs(collectRateMs);

        long windowMs = parseWindowMs(window);
        long threshold = view.getServerTime() - windowMs;

        synchronized (upsStatusStore) {
            for (UpsStatusStore.Point point : upsStatusStore.getHistory()) {
                if (point.getAt() < threshold) {
                    continue;
                }

                // A from of 0 marks that no point has been kept yet. from therefore takes the
                // first kept point and to ends as the last one, which are the oldest and newest
                // only if the store keeps its history in time order.
                if (0L == view.getFrom()) {
                    view.setFrom(point.getAt());
                }
                view.setTo(point.getAt());

                UpsHistoryPointView item = new UpsHistoryPointView();

                item.setAt(point.getAt());
                item.setUpsTime(point.getUpsTime());
                item.setWorkMode(point.getWorkMode());
                item.setInputVoltage(point.getInputVoltage());
                item.setInputFrequency(point.getInputFrequency());
                item.setOutputVoltage(point.getOutputVoltage());
                item.setOutputFrequency(point.getOutputFrequency());
                item.setOutputLoadPercent(point.getOutputLoadPercent());
                item.setBatteryVoltage(point.getBatteryVoltage());
                item.setBatteryCapacity(point.getBatteryCapacity());
                item.setBatteryRemainTime(point.getBatteryRemainTime());
                item.setTemperature(point.getTemperature());
                item.setBypassActive(point.isBypassActive());
                item.setShutdownActive(point.isShutdownActive());
                item.setOutputOn(point.isOutputOn());

                view.getPoints().add(item);
            }
        }

        return view;
    }

    /**
     * Checks the store under its lock, then releases the lock before calling collectOnce, so
     * collection runs without this class holding the monitor.
     */
    private void ensureCurrentSnapshot() {
        synchronized (upsStatusStore) {
            if (upsStatusStore.getCurrent() != null) {
                return;
            }
        }

        upsStatusTask.collectOnce();
    }

    /**
     * Null or blank input gives 24 hours, as does unparsable text such as "h" alone. Parsed values
     * are clamped: with a 3000 ms rate "100" gives 300_000 ms, "0s" rises to 3000 ms, and anything
     * above MAX_HISTORY_MS is cut down to it.
     */
    private long parseWindowMs(@Nullable String window) {
        final long defaultWindowMs = 86_400_000L;
        final long maxWindowMs = UpsStatusTask.MAX_HISTORY_MS;

        if (window == null || window.isBlank()) {
            return defaultWindowMs;
        }

        String normalized = window.trim().toLowerCase();
        char suffix = normalized.charAt(normalized.length() - 1);
        // without a unit suffix the value counts samples
        long unit = switch (suffix) {
            case 's' -> 1_000L;
            case 'm' -> 60_000L;
            case 'h' -> 3_600_000L;
            case 'd' -> 86_400_000L;
            default -> collectRateMs;
        };
        String valueText = Character.isDigit(suffix) ? normalized : normalized.substring(0, normalized.length() - 1);

        try {
            long parsed = Long.parseLong(valueText) * unit;

            return Math.max(collectRateMs, Math.min(parsed, maxWindowMs));
        } catch (NumberFormatException e) {
            return defaultWindowMs;
        }
    }

}
