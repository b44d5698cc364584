/*
 * Copies fixed baseboard and firmware details into the status once in initialize. On each collect
 * it replaces the fan speed list with a copy of the current sensor readings.
 */
package com.quameria.api.modules.system.task.status.collector;

import com.quameria.api.modules.system.bean.ServerStatus;
import com.quameria.api.modules.system.task.status.StatusCollectContext;
import com.quameria.api.modules.system.task.status.StatusCollector;

import java.util.ArrayList;

import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Component
@Order(35)
public class HardwareStatusCollector implements StatusCollector {

    @Override
    public void initialize(StatusCollectContext ctx) {
        // Each baseboard and firmware field is copied exactly as OSHI returns it, with no trimming
        // or defaulting.
        ServerStatus.Baseboard baseboard = ctx.getStatus().getHardware().getBaseboard();
        baseboard.setManufacturer(ctx.getComputerSystem().getBaseboard().getManufacturer());
        baseboard.setModel(ctx.getComputerSystem().getBaseboard().getModel());
        baseboard.setVersion(ctx.getComputerSystem().getBaseboard().getVersion());
        baseboard.setSerialNumber(ctx.getComputerSystem().getBaseboard().getSerialNumber());

        ServerStatus.Firmware firmware = ctx.getStatus().getHardware().getFirmware();
        firmware.setManufacturer(ctx.getComputerSystem().getFirmware().getManufacturer());
        firmware.setName(ctx.getComputerSystem().getFirmware().getName());
        firmware.setDescription(ctx.getComputerSystem().getFirmware().getDescription());
        firmware.setVersion(ctx.getComputerSystem().getFirmware().getVersion());
        firmware.setReleaseDate(ctx.getComputerSystem().getFirmware().getReleaseDate());
    }

    @Override
    public void collect(StatusCollectContext ctx) {
        int[] fanSpeeds = ctx.getHardware().getSensors().getFanSpeeds();
        // Boxes the int array into a list sized to match; an empty array gives an empty list.
        ArrayList<Integer> values = new ArrayList<>(fanSpeeds.length);
        for (int fanSpeed : fanSpeeds) {
            values.add(fanSpeed);
        }
        // A new list is assigned on every call; the previous list object is not modified here.
        ctx.getStatus().getHardware().setFanSpeeds(values);
    }
}
