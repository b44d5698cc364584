/*
 * Reports traffic for the single interface whose MAC matches the NETWORK_MAC setting. initialize
 * finds that interface, refreshes its counters and stores its name, MAC, byte, packet and error
 * totals as the baseline; if none matches, it logs an error and lists each interface's MAC and
 * name. collect looks the interface up again and turns the growth of its byte counters since the
 * stored totals into a per-second rate and a per-interval deque entry. It then stores the new
 * totals. When no interface matches, collect leaves the status unchanged.
 */
package com.quameria.api.modules.system.task.status.collector;

import com.quameria.api.modules.common.entity.Setting;
import com.quameria.api.modules.system.task.status.AbstractDequeStatusCollector;
import com.quameria.api.modules.system.task.status.StatusCollectContext;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

import oshi.hardware.NetworkIF;

@Slf4j
@Component
@Order(50)
public class NetworkStatusCollector extends AbstractDequeStatusCollector {

    @Override
    public void initialize(StatusCollectContext ctx) {
        List<NetworkIF> networkIFs = ctx.getHardware().getNetworkIFs();
        String targetMac = ctx.getSettingService().getSystem(Setting.Module.SystemStatus.NETWORK_MAC).asString();
        for (NetworkIF networkIF : networkIFs) {
            // The match is an exact, case-sensitive string comparison against OSHI's MAC text.
            if (networkIF.getMacaddr().equals(targetMac)) {
                networkIF.updateAttributes();
                updateNetworkStatus(ctx, networkIF);
                return;
            }
        }
        log.error("not found setting networkIF MAC: {}", targetMac);
        for (NetworkIF networkIF : networkIFs) {
            log.info("Network Interface: {} -> {}", networkIF.getMacaddr(), networkIF.getDisplayName());
        }
    }

    @Override
    public void collect(StatusCollectContext ctx) {
        String targetMac = ctx.getSettingService().getSystem(Setting.Module.SystemStatus.NETWORK_MAC).asString();
        int sampleRateMs = ctx.getSettingService().getSystem(Setting.Module.SystemStatus.RATE).asInteger();
        for (NetworkIF networkIF : ctx.getHardware().getNetworkIFs()) {
            if (networkIF.getMacaddr().equals(targetMac)) {
                networkIF.updateAttributes();
                // The deltas are taken against the totals stored by the last update, so they must
                // be computed before updateNetworkStatus overwrites those totals.
                long recv = networkIF.getBytesRecv() - ctx.getStatus().getNetwork().getRecvTotal();
                long sent = networkIF.getBytesSent() - ctx.getStatus().getNetwork().getSentTotal();
                // RATE is the interval in ms: 250,000 bytes over 500 ms gives 500,000 bytes per
                // second. Multiplying first means the integer division loses less.
                ctx.getStatus().getNetwork().setRecvNow(recv * 1000 / sampleRateMs);
                ctx.getStatus().getNetwork().setSentNow(sent * 1000 / sampleRateMs);
                updateNetworkStatus(ctx, networkIF);
                // The deques hold raw bytes per interval, not per-second rates.
                putDeque(ctx, ctx.getStatus().getNetwork().getRecv(), recv);
                putDeque(ctx, ctx.getStatus().getNetwork().getSent(), sent);
                return;
            }
        }
    }

    private void updateNetworkStatus(StatusCollectContext ctx, NetworkIF networkIF) {
        ctx.getStatus().getNetwork().setName(networkIF.getDisplayName());
        ctx.getStatus().getNetwork().setMac(networkIF.getMacaddr());
        ctx.getStatus().getNetwork().setRecvTotal(networkIF.getBytesRecv());
        ctx.getStatus().getNetwork().setSentTotal(networkIF.getBytesSent());
        ctx.getStatus().getNetwork().setRecvPacketsTotal(networkIF.getPacketsRecv());
        ctx.getStatus().getNetwork().setSentPacketsTotal(networkIF.getPacketsSent());
        ctx.getStatus().getNetwork().setInErrors(networkIF.getInErrors());
        ctx.getStatus().getNetwork().setOutErrors(networkIF.getOutErrors());
        ctx.getStatus().getNetwork().setInDrops(networkIF.getInDrops());
        ctx.getStatus().getNetwork().setCollisions(networkIF.getCollisions());
    }
}
