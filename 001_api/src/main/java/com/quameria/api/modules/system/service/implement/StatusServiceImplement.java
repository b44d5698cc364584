/*
 * Serves live and historical host metrics from a shared ServerStatus object, filtered by a
 * comma-separated list of metric groups. Both public methods read the clock and the configured
 * sample rate and parse the filter first. They then copy data out of ServerStatus while holding
 * its monitor, so the values in one response are read together as long as writers lock the same
 * object. The snapshot path takes the newest value of each rolling series. The history path copies
 * whole series and lines them up against the shared update axis, starting at an index derived from
 * a window given as text with an optional s, m, h or d suffix.
 */
package com.quameria.api.modules.system.service.implement;

import com.quameria.api.modules.common.entity.Setting;
import com.quameria.api.modules.common.service.SettingService;
import com.quameria.api.modules.system.bean.ServerStatus;
import com.quameria.api.modules.system.service.StatusService;
import com.quameria.api.modules.system.vo.SystemStatusDataView;
import com.quameria.api.modules.system.vo.SystemStatusHistoryView;
import com.quameria.api.modules.system.vo.SystemStatusSnapshotView;
import com.quameria.utils.Time;

import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

import lombok.RequiredArgsConstructor;

import org.springframework.lang.Nullable;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class StatusServiceImplement implements StatusService {

    /**
     * Shared collector state; every read of its series in this class happens inside synchronized
     * (serverStatus) blocks.
     */
    private final ServerStatus serverStatus;
    private final SettingService settingService;

    /**
     * Returns current values for the selected groups, and a null or blank filter selects every
     * group. The setting lookup and filter parsing stay outside the lock, so the locked section
     * covers only the copy.
     */
    @Override
    public SystemStatusSnapshotView getStatus(@Nullable String metrics) {
        long serverTime = Time.now();
        int sampleRateMs = settingService.getSystem(Setting.Module.SystemStatus.RATE).asInteger();
        EnumSet<Metric> selectedMetrics = parseMetrics(metrics);

        SystemStatusSnapshotView view;
        synchronized (serverStatus) {
            view = new SystemStatusSnapshotView();
            view.setServerTime(serverTime);
            view.setSampleRateMs(sampleRateMs);
            view.setSnapshot(buildSnapshot(serverTime, selectedMetrics));
        }

        return view;
    }

    /**
     * Returns the points inside the window, ending at the newest axis entry. The reported sample
     * rate is the same value used to size a bare-number window and to turn network values into
     * per-second rates.
     */
    @Override
    public SystemStatusHistoryView getStatusHistory(@Nullable String window, @Nullable String metrics) {
        long serverTime = Time.now();
        int sampleRateMs = settingService.getSystem(Setting.Module.SystemStatus.RATE).asInteger();
        EnumSet<Metric> selectedMetrics = parseMetrics(metrics);

        SystemStatusHistoryView history;
        synchronized (serverStatus) {
            history = buildHistory(window, sampleRateMs, selectedMetrics);
            history.setServerTime(serverTime);
            history.setSampleRateMs(sampleRateMs);
        }

        return history;
    }

    /**
     * Fills only the sections named in selectedMetrics and leaves the others unset on the
     * snapshot. Series values come from the tail of each deque, so an empty series yields null
     * rather than an exception.
     */
    private SystemStatusDataView.Snapshot buildSnapshot(long serverTime, EnumSet<Metric> selectedMetrics) {
        SystemStatusDataView.Snapshot snapshot = new SystemStatusDataView.Snapshot();

        if (selectedMetrics.contains(Metric.OS)) {
            SystemStatusDataView.OS os = new SystemStatusDataView.OS();

            os.setName(serverStatus.getOs().getName());
            os.setBootAt(serverStatus.getOs().getBootAt());

            snapshot.setOs(os);
        }

        if (selectedMetrics.contains(Metric.CPU)) {
            SystemStatusDataView.CPU cpu = new SystemStatusDataView.CPU();

            cpu.setModel(serverStatus.getCpu().getName());
            cpu.setPhysicalCores(serverStatus.getCpu().getCoreCount());
            cpu.setLogicalCores(serverStatus.getCpu().getLogicalCount());
            // lastDouble gives the newest sample, or null before the first sample is recorded.
            cpu.setUsageTotal(lastDouble(serverStatus.getCpu().getUsed()));
            cpu.setUsageSystem(lastDouble(serverStatus.getCpu().getSystem()));
            cpu.setTemperatureCelsius(serverStatus.getCpu().getTemperature());

            snapshot.setCpu(cpu);
        }

        if (selectedMetrics.contains(Metric.MEMORY)) {
            SystemStatusDataView.Memory memory = new SystemStatusDataView.Memory();
            Long usedBytes = lastLong(serverStatus.getMemory().getUsed());
            Long swapUsedBytes = lastLong(serverStatus.getMemory().getSwapUsed());

            memory.setTotalBytes(serverStatus.getMemory().getSize());
            memory.setUsedBytes(usedBytes);
            memory.setSwapTotalBytes(serverStatus.getMemory().getSwapSize());
            memory.setSwapUsedBytes(swapUsedBytes);

            snapshot.setMemory(memory);
        }

        if (selectedMetrics.contains(Metric.JVM)) {
            SystemStatusDataView.JVM jvm = new SystemStatusDataView.JVM();
            SystemStatusDataView.GC gc = new SystemStatusDataView.GC();

            jvm.setName(serverStatus.getJvm().getName());
            jvm.setVersion(serverStatus.getJvm().getVersion());
            jvm.setBootAt(serverStatus.getJvm().getBootAt());
            jvm.setHeapInitBytes(serverStatus.getJvm().getMemory().getInit());
            jvm.setHeapMaxBytes(serverStatus.getJvm().getMemory().getMax());
            jvm.setHeapUsedBytes(lastLong(serverStatus.getJvm().getMemory().getUsed()));
            jvm.setHeapCommittedBytes(lastLong(serverStatus.getJvm().getMemory().getCommitted()));

            gc.setCollector(serverStatus.getJvm().getGcName());
            gc.setCycleCount(serverStatus.getJvm().getGc().getSyncCycles());
            gc.setPauseCount(serverStatus.getJvm().getGc().getPauses());
            gc.setLastPauseAt(serverStatus.getJvm().getGc().getLastPauseAt());
            gc.setLastRecoveredBytes(serverStatus.getJvm().getGc().getLastRecoverySize());

            jvm.setGc(gc);
            snapshot.setJvm(jvm);
        }

        if (selectedMetrics.contains(Metric.NETWORK)) {
            SystemStatusDataView.Network network = new SystemStatusDataView.Network();

            network.setInterfaceName(serverStatus.getNetwork().getName());
            network.setMac(serverStatus.getNetwork().getMac());
            network.setRxBytesPerSecond(serverStatus.getNetwork().getRecvNow());
            network.setTxBytesPerSecond(serverStatus.getNetwork().getSentNow());
            network.setRxTotalBytes(serverStatus.getNetwork().getRecvTotal());
            network.setTxTotalBytes(serverStatus.getNetwork().getSentTotal());

            network.setRxPacketsTotal(serverStatus.getNetwork().getRecvPacketsTotal());
            network.setTxPacketsTotal(serverStatus.getNetwork().getSentPacketsTotal());
            network.setInErrors(serverStatus.getNetwork().getInErrors());
            network.setOutErrors(serverStatus.getNetwork().getOutErrors());
            network.setInDrops(serverStatus.getNetwork().getInDrops());
            network.setCollisions(serverStatus.getNetwork().getCollisions());

            snapshot.setNetwork(network);
        }

        if (selectedMetrics.contains(Metric.HARDWARE)) {
            SystemStatusDataView.Hardware hardware = new SystemStatusDataView.Hardware();
            SystemStatusDataView.Baseboard baseboard = new SystemStatusDataView.Baseboard();
            SystemStatusDataView.Firmware firmware = new SystemStatusDataView.Firmware();

            // Copies the fan list, so the returned view does not share the list object held in
            // ServerStatus.
            hardware.setFanSpeeds(new ArrayList<>(serverStatus.getHardware().getFanSpeeds()));

            baseboard.setManufacturer(serverStatus.getHardware().getBaseboard().getManufacturer());
            baseboard.setModel(serverStatus.getHardware().getBaseboard().getModel());
            baseboard.setVersion(serverStatus.getHardware().getBaseboard().getVersion());
            baseboard.setSerialNumber(serverStatus.getHardware().getBaseboard().getSerialNumber());

            firmware.setManufacturer(serverStatus.getHardware().getFirmware().getManufacturer());
            firmware.setName(serverStatus.getHardware().getFirmware().getName());
            firmware.setDescription(serverStatus.getHardware().getFirmware().getDescription());
            firmware.setVersion(serverStatus.getHardware().getFirmware().getVersion());
            firmware.setReleaseDate(serverStatus.getHardware().getFirmware().getReleaseDate());

            hardware.setBaseboard(baseboard);
            hardware.setFirmware(firmware);
            snapshot.setHardware(hardware);
        }

        if (selectedMetrics.contains(Metric.STORAGE)) {
            List<SystemStatusDataView.StoragePartition> storagePartitions = new ArrayList<>();

            for (ServerStatus.StoragePartition partition : serverStatus.getStoragePartitions()) {
                SystemStatusDataView.StoragePartition item = new SystemStatusDataView.StoragePartition();

                item.setDiskName(partition.getDiskName());
                item.setDiskModel(partition.getDiskModel());
                item.setDiskSerial(partition.getDiskSerial());
                item.setPartitionId(partition.getPartitionId());
                item.setPartitionName(partition.getPartitionName());
                item.setPartitionType(partition.getPartitionType());
                item.setUuid(partition.getUuid());
                item.setMountPoint(partition.getMountPoint());
                item.setTotal(partition.getTotal());
                item.setUsed(partition.getUsed());
                // Derived from the same used and total values: used 250 and total 1000 give 25.0.
                item.setUsagePercent(toPercent(partition.getUsed(), partition.getTotal()));
                item.setTransferTimeMs(partition.getTransferTimeMs());

                storagePartitions.add(item);
            }

            snapshot.setStoragePartitions(storagePartitions);
        }

        return snapshot;
    }

    /**
     * Copies the update axis and each selected series into indexable lists, then picks the first
     * axis index inside the window. From there it emits one point per axis entry to the end of the
     * axis. Series for unselected groups are empty lists and are never read, because each group's
     * setters sit behind the same selectedMetrics check.
     */
    private SystemStatusHistoryView buildHistory(@Nullable String window, int sampleRateMs, EnumSet<Metric> selectedMetrics) {
        SystemStatusHistoryView view = new SystemStatusHistoryView();
        List<Long> axis = copyLongs(serverStatus.getUpdateAxis());

        // With no samples yet, the view is returned with no points and from and to left at their
        // defaults.
        if (axis.isEmpty()) {
            return view;
        }

        // A null window becomes axis size times rate, which spans the whole axis when samples are
        // evenly spaced.
        int startIndex = resolveStartIndex(axis, parseWindowMs(window, sampleRateMs));

        // from and to are the first and last timestamps actually returned, not the requested
        // window bounds.
        view.setFrom(axis.get(startIndex));
        view.setTo(axis.get(axis.size() - 1));

        List<Double> cpuUsed = selectedMetrics.contains(Metric.CPU) ? copyDoubles(serverStatus.getCpu().getUsed()) : List.of();
        List<Double> cpuSystem = selectedMetrics.contains(Metric.CPU) ? copyDoubles(serverStatus.getCpu().getSystem()) : List.of();
        List<Long> memoryUsed = selectedMetrics.contains(Metric.MEMORY) ? copyLongs(serverStatus.getMemory().getUsed()) : List.of();
        List<Long> swapUsed = selectedMetrics.contains(Metric.MEMORY) ? copyLongs(serverStatus.getMemory().getSwapUsed()) : List.of();
        List<Long> heapUsed = selectedMetrics.contains(Metric.JVM) ? copyLongs(serverStatus.getJvm().getMemory().getUsed()) : List.of();
        List<Long> heapCommitted = selectedMetrics.contains(Metric.JVM) ? copyLongs(serverStatus.getJvm().getMemory().getCommitted()) : List.of();
        List<Long> gcCycleTime = selectedMetrics.contains(Metric.JVM) ? copyLongs(serverStatus.getJvm().getGc().getSyncCyclesTime()) : List.of();
        List<Long> gcPauseTime = selectedMetrics.contains(Metric.JVM) ? copyLongs(serverStatus.getJvm().getGc().getPausesTime()) : List.of();
        // Network series are scaled to per-second values before alignment; see toRate.
        List<Long> rx = selectedMetrics.contains(Metric.NETWORK) ? toRate(copyLongs(serverStatus.getNetwork().getRecv()), sampleRateMs) : List.of();
        List<Long> tx = selectedMetrics.contains(Metric.NETWORK) ? toRate(copyLongs(serverStatus.getNetwork().getSent()), sampleRateMs) : List.of();

        for (int i = startIndex; i < axis.size(); i++) {
            SystemStatusDataView.Point p = new SystemStatusDataView.Point();

            p.setAt(axis.get(i));

            if (selectedMetrics.contains(Metric.CPU)) {
                // Passing axis.size() lets getAlignedValue match a series shorter than the axis to
                // the axis's newest entries.
                p.setCpuUsagePercent(getAlignedValue(cpuUsed, axis.size(), i));
                p.setCpuSystemPercent(getAlignedValue(cpuSystem, axis.size(), i));
            }
            if (selectedMetrics.contains(Metric.MEMORY)) {
                p.setMemoryUsedBytes(getAlignedValue(memoryUsed, axis.size(), i));
                p.setSwapUsedBytes(getAlignedValue(swapUsed, axis.size(), i));
            }
            if (selectedMetrics.contains(Metric.JVM)) {
                p.setHeapUsedBytes(getAlignedValue(heapUsed, axis.size(), i));
                p.setHeapCommittedBytes(getAlignedValue(heapCommitted, axis.size(), i));
                p.setGcCycleTimeMs(getAlignedValue(gcCycleTime, axis.size(), i));
                p.setGcPauseTimeMs(getAlignedValue(gcPauseTime, axis.size(), i));
            }
            if (selectedMetrics.contains(Metric.NETWORK)) {
                p.setRxBytesPerSecond(getAlignedValue(rx, axis.size(), i));
                p.setTxBytesPerSecond(getAlignedValue(tx, axis.size(), i));
            }

            view.getPoints().add(p);
        }

        return view;
    }

    /**
     * Splits on commas, then trims and lowercases each token with Locale.ROOT, so matching does
     * not depend on the server locale. Several aliases map to one group, e.g. "gc" to JVM and
     * "bios" or "fans" to HARDWARE. Unknown tokens are ignored, and if none is recognised every
     * group is returned, so "cpu,xyz" gives only CPU while "xyz" gives all groups.
     */
    private EnumSet<Metric> parseMetrics(@Nullable String metrics) {
        if (metrics == null || metrics.isBlank()) {
            return EnumSet.allOf(Metric.class);
        }

        EnumSet<Metric> selected = EnumSet.noneOf(Metric.class);

        for (String metric : metrics.split(",")) {
            switch (metric.trim().toLowerCase(Locale.ROOT)) {
                case "os" -> selected.add(Metric.OS);
                case "cpu" -> selected.add(Metric.CPU);
                case "memory" -> selected.add(Metric.MEMORY);
                case "jvm", "gc" -> selected.add(Metric.JVM);
                case "network" -> selected.add(Metric.NETWORK);
                case "storage", "disk", "disks" -> selected.add(Metric.STORAGE);
                case "hardware", "board", "bios", "fan", "fans" -> selected.add(Metric.HARDWARE);
                default -> {
                }
            }
        }

        return selected.isEmpty() ? EnumSet.allOf(Metric.class) : selected;
    }

    /**
     * Converts a window such as "30s", "5m", "2h", "1d" or a bare number to milliseconds; "10"
     * with a 500 ms rate gives 5000. The result is never below one sample period, so "0m" or "-5m"
     * become sampleRateMs. Null, blank or unparsable text, such as "m" alone or "abc", falls back
     * to the whole axis span.
     */
    private long parseWindowMs(@Nullable String window, int sampleRateMs) {
        if (window == null || window.isBlank()) {
            return (long) serverStatus.getUpdateAxis().size() * sampleRateMs;
        }

        String normalized = window.trim().toLowerCase(Locale.ROOT);
        // Reading the last character is safe because blank input has already returned, so
        // normalized has at least one character.
        char suffix = normalized.charAt(normalized.length() - 1);
        // without a unit suffix the value counts samples
        long unit = switch (suffix) {
            case 's' -> 1_000L;
            case 'm' -> 60_000L;
            case 'h' -> 3_600_000L;
            case 'd' -> 86_400_000L;
            default -> sampleRateMs;
        };
        // Any non-digit last character is stripped, including one not in the switch, and the
        // remaining text is parsed as the count.
        String valueText = Character.isDigit(suffix) ? normalized : normalized.substring(0, normalized.length() - 1);

        try {
            return Math.max(sampleRateMs, Long.parseLong(valueText) * unit);
        } catch (NumberFormatException e) {
            return (long) serverStatus.getUpdateAxis().size() * sampleRateMs;
        }
    }

    /**
     * Returns the first index whose timestamp is at or after the newest timestamp minus windowMs,
     * assuming the axis grows in time. For example, axis 1000, 2000, 3000, 4000 with windowMs 2000
     * gives threshold 2000 and index 1, so the points at 2000, 3000 and 4000 are returned. The
     * final return keeps at least the newest point when no entry meets the threshold.
     */
    private int resolveStartIndex(List<Long> axis, long windowMs) {
        long threshold = axis.get(axis.size() - 1) - windowMs;

        for (int i = 0; i < axis.size(); i++) {
            if (threshold <= axis.get(i)) {
                return i;
            }
        }

        return axis.size() - 1;
    }

    /**
     * Multiplies by 1000 and divides by the sample period with integer division. At a 500 ms rate
     * 3000 becomes 6000, and at 3000 ms 1001 becomes 333. Null entries stay null.
     */
    private List<Long> toRate(List<Long> source, int sampleRateMs) {
        List<Long> result = new ArrayList<>(source.size());

        for (Long value : source) {
            result.add(value == null ? null : value * 1_000L / sampleRateMs);
        }

        return result;
    }

    // value lists are aligned to the end of the time axis
    private <T> T getAlignedValue(List<T> values, int axisSize, int axisIndex) {
        // With an axis of 10 and a series of 8 the offset is 2, so axis index 9 reads value 7.
        // Axis index 1 computes -1 and yields null, and every index of an empty series yields null
        // too.
        int valueIndex = axisIndex - (axisSize - values.size());

        return valueIndex >= 0 && values.size() > valueIndex ? values.get(valueIndex) : null;
    }

    /**
     * Copies into an ArrayList because Deque has no index access, which the window and alignment
     * code need. Null entries stay null, and other numbers are narrowed with longValue.
     */
    private List<Long> copyLongs(Deque<Number> source) {
        List<Long> result = new ArrayList<>(source.size());

        for (Number number : source) {
            result.add(number == null ? null : number.longValue());
        }

        return result;
    }

    /**
     * Same copy as copyLongs, but keeps fractional values through doubleValue.
     */
    private List<Double> copyDoubles(Deque<Number> source) {
        List<Double> result = new ArrayList<>(source.size());

        for (Number number : source) {
            result.add(number == null ? null : number.doubleValue());
        }

        return result;
    }

    /**
     * peekLast returns null on an empty deque, so a series with no samples yet gives null instead
     * of throwing.
     */
    private Long lastLong(Deque<Number> source) {
        Number number = source.peekLast();

        return number == null ? null : number.longValue();
    }

    private Double lastDouble(Deque<Number> source) {
        Number number = source.peekLast();

        return number == null ? null : number.doubleValue();
    }

    /**
     * Returns null rather than dividing when used is unknown or total is zero or negative.
     */
    private Double toPercent(Long used, long total) {
        if (used == null || total <= 0) {
            return null;
        }
        return used * 100D / total;
    }

    /**
     * The groups that can be requested; the alias strings in parseMetrics map onto these.
     */
    private enum Metric {
        OS,
        CPU,
        MEMORY,
        JVM,
        NETWORK,
        HARDWARE,
        STORAGE
    }

}
