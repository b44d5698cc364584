/*
 * Serves read-only views of Docker container state held in the shared DockerStatusStore. Each
 * public method locks the store object and resolves a container through findContainer, by exact
 * key or by id prefix. It then copies the stored fields into new view objects, so no live store
 * objects are handed out. The history query turns a window text into milliseconds with
 * parseWindowMs. It keeps only points whose timestamp falls inside that window and reports the
 * configured collection rate with them.
 */
package com.quameria.api.modules.system.service.implement;

import com.quameria.api.modules.system.bean.DockerStatusStore;
import com.quameria.api.modules.system.service.DockerService;
import com.quameria.api.modules.system.vo.docker.DockerContainerHistoryPointView;
import com.quameria.api.modules.system.vo.docker.DockerContainerHistoryView;
import com.quameria.api.modules.system.vo.docker.DockerContainerStatusView;
import com.quameria.api.modules.system.vo.docker.DockerContainerSummaryView;
import com.quameria.utils.Time;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Docker 运行状态服务实现
 *
 * <p>从内存状态中读取采集结果
 */
@Service
@RequiredArgsConstructor
public class DockerServiceImplement implements DockerService {

    /**
     * Shared in-memory state. Its monitor is the lock every public method here takes, and
     * findContainer relies on the caller already holding it.
     */
    private final DockerStatusStore dockerStatusStore;

    /**
     * Collection interval in milliseconds, 10000 unless configured. It is the unit for windows
     * given as a bare number, the lower bound of any window, and the sample rate reported with
     * history.
     */
    @Value("${docker.engine.collect-rate-ms:10000}")
    private long collectRateMs;

    @Override
    public List<DockerContainerSummaryView> listContainers() {
        // Holding the store's monitor keeps the container map from changing mid-iteration, as long
        // as writers lock the same object.
        synchronized (dockerStatusStore) {
            // Presized to the container count. The loop copies only the summary fields and leaves
            // out detail such as exit code, block I/O and pids.
            List<DockerContainerSummaryView> result = new ArrayList<>(dockerStatusStore.getContainers().size());
            for (DockerStatusStore.Container container : dockerStatusStore.getContainers().values()) {
                DockerContainerSummaryView item = new DockerContainerSummaryView();
                item.setId(container.getId());
                item.setName(container.getName());
                item.setImage(container.getImage());
                item.setState(container.getState());
                item.setStatus(container.getStatus());
                item.setHealthStatus(container.getHealthStatus());
                item.setCpuPercent(container.getCpuPercent());
                item.setMemoryUsageBytes(container.getMemoryUsageBytes());
                item.setMemoryLimitBytes(container.getMemoryLimitBytes());
                item.setMemoryPercent(container.getMemoryPercent());
                item.setNetworkRxBytes(container.getNetworkRxBytes());
                item.setNetworkTxBytes(container.getNetworkTxBytes());
                item.setUpdatedAt(container.getUpdatedAt());
                result.add(item);
            }
            return result;
        }
    }

    @Override
    public DockerContainerStatusView getContainerStatus(String containerId) {
        synchronized (dockerStatusStore) {
            // Exact id first, then prefix match, all under the same lock.
            DockerStatusStore.Container container = findContainer(containerId);
            if (container == null) {
                // An unknown id yields null rather than an exception, so the caller chooses the
                // not-found response.
                return null;
            }
            DockerContainerStatusView view = new DockerContainerStatusView();
            view.setId(container.getId());
            view.setName(container.getName());
            view.setImage(container.getImage());
            view.setImageId(container.getImageId());
            view.setCreatedAt(container.getCreatedAt());
            view.setState(container.getState());
            view.setStatus(container.getStatus());
            view.setHealthStatus(container.getHealthStatus());
            view.setStartedAt(container.getStartedAt());
            view.setFinishedAt(container.getFinishedAt());
            view.setExitCode(container.getExitCode());
            view.setRestartCount(container.getRestartCount());
            view.setOomKilled(container.isOomKilled());
            view.setCpuPercent(container.getCpuPercent());
            view.setMemoryUsageBytes(container.getMemoryUsageBytes());
            view.setMemoryLimitBytes(container.getMemoryLimitBytes());
            view.setMemoryPercent(container.getMemoryPercent());
            view.setNetworkRxBytes(container.getNetworkRxBytes());
            view.setNetworkTxBytes(container.getNetworkTxBytes());
            view.setBlockReadBytes(container.getBlockReadBytes());
            view.setBlockWriteBytes(container.getBlockWriteBytes());
            view.setPids(container.getPids());
            view.setUpdatedAt(container.getUpdatedAt());
            return view;
        }
    }

    @Override
    public DockerContainerHistoryView getContainerHistory(String containerId, String window) {
        synchronized (dockerStatusStore) {
            DockerStatusStore.Container container = findContainer(containerId);
            if (container == null) {
                return null;
            }
            DockerContainerHistoryView view = new DockerContainerHistoryView();
            view.setId(container.getId());
            view.setName(container.getName());
            view.setServerTime(Time.now());
            view.setSampleRateMs(collectRateMs);
            // For example "1h" gives 3600000, so the threshold is one hour before now and only
            // points at or after it are kept.
            long windowMs = parseWindowMs(window);
            long threshold = Time.now() - windowMs;
            for (DockerStatusStore.Point point : container.getHistory()) {
                if (point.getAt() < threshold) {
                    continue;
                }
                // from is set by the first kept point in history order, and to is overwritten by
                // every kept one. With chronological history they bound the returned range; if no
                // point is kept, neither is set here.
                if (0L == view.getFrom()) {
                    view.setFrom(point.getAt());
                }
                view.setTo(point.getAt());
                DockerContainerHistoryPointView item = new DockerContainerHistoryPointView();
                item.setAt(point.getAt());
                item.setCpuPercent(point.getCpuPercent());
                item.setMemoryUsageBytes(point.getMemoryUsageBytes());
                item.setMemoryPercent(point.getMemoryPercent());
                item.setNetworkRxBytes(point.getNetworkRxBytes());
                item.setNetworkTxBytes(point.getNetworkTxBytes());
                item.setBlockReadBytes(point.getBlockReadBytes());
                item.setBlockWriteBytes(point.getBlockWriteBytes());
                item.setPids(point.getPids());
                view.getPoints().add(item);
            }
            return view;
        }
    }

    /**
     * 解析历史窗口
     *
     * @param window 1h 7d 等，默认 60 个采集周期
     * @return 毫秒
     */
    private long parseWindowMs(String window) {
        // With no window the default is 60 collection periods, which is 600000 ms at the default
        // rate.
        if (window == null || window.isBlank()) {
            return 60 * collectRateMs;
        }
        String normalized = window.trim().toLowerCase();
        // The last character picks the unit. A digit or an unknown letter falls to the default
        // branch, which counts in collection periods.
        char suffix = normalized.charAt(normalized.length() - 1);
        long multiplier = switch (suffix) {
            case 's' -> 1000L;
            case 'm' -> 60000L;
            case 'h' -> 3600000L;
            case 'd' -> 86400000L;
            default -> collectRateMs;
        };
        // A digit suffix means the whole text is the number: "30" is 30 periods, which is 300000
        // ms at the default rate. Otherwise the unit letter is cut off, so "abc" leaves "ab",
        // which fails to parse.
        String valueText = Character.isDigit(suffix) ? normalized : normalized.substring(0, normalized.length() - 1);
        try {
            // The result never drops below one collection period. "5s" gives 5000 but becomes
            // 10000 at the default rate, and negative counts such as "-5m" also clamp to one
            // period.
            return Math.max(collectRateMs, Long.parseLong(valueText) * multiplier);
        } catch (NumberFormatException e) {
            // A number that cannot be parsed falls back to the 60-period default instead of
            // raising an error.
            return 60 * collectRateMs;
        }
    }

    /**
     * 获取指定 ID 的容器
     *
     * @param containerId 容器 ID
     * @return 容器
     */
    private DockerStatusStore.Container findContainer(String containerId) {
        // The full id is tried as a direct map key before any scanning.
        DockerStatusStore.Container exact = dockerStatusStore.getContainers().get(containerId);
        if (exact != null) {
            return exact;
        }
        // The prefix fallback accepts shortened ids. When several ids share the prefix, the first
        // in map iteration order wins, and an empty id matches the first container with a non-null
        // id.
        for (DockerStatusStore.Container container : dockerStatusStore.getContainers().values()) {
            if (container.getId() != null && container.getId().startsWith(containerId)) {
                return container;
            }
        }
        return null;
    }
}
