/*
 * Rebuilds the list of storage partitions on every collect. Each partition of each disk becomes
 * one entry with disk and partition details, and used space is filled in when a file store can be
 * matched to it. File stores are indexed under prefixed mount, volume and name keys. A partition
 * is matched by its mount point first, then by its name, then by its identification against the
 * volumes.
 */
package com.quameria.api.modules.system.task.status.collector;

import com.quameria.api.modules.system.bean.ServerStatus;
import com.quameria.api.modules.system.task.status.StatusCollectContext;
import com.quameria.api.modules.system.task.status.StatusCollector;

import java.util.HashMap;
import java.util.Map;

import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

import oshi.hardware.HWDiskStore;
import oshi.hardware.HWPartition;
import oshi.software.os.OSFileStore;

@Component
@Order(60)
public class StorageStatusCollector implements StatusCollector {

    @Override
    public void collect(StatusCollectContext ctx) {
        Map<String, OSFileStore> fileStoreMap = createFileStoreMap(ctx);

        // Clearing first drops partitions that have disappeared since the last call. Entries with
        // no matching file store never have used set.
        ctx.getStatus().getStoragePartitions().clear();
        for (HWDiskStore diskStore : ctx.getHardware().getDiskStores()) {
            diskStore.updateAttributes();
            for (HWPartition partition : diskStore.getPartitions()) {
                ServerStatus.StoragePartition item = new ServerStatus.StoragePartition();
                item.setDiskName(diskStore.getName());
                item.setDiskModel(diskStore.getModel());
                item.setDiskSerial(diskStore.getSerial());
                item.setPartitionId(partition.getIdentification());
                item.setPartitionName(partition.getName());
                item.setPartitionType(partition.getType());
                item.setUuid(partition.getUuid());
                item.setMountPoint(partition.getMountPoint());
                item.setTotal(partition.getSize());
                // Transfer time belongs to the whole disk, so every partition of that disk repeats
                // the same value.
                item.setTransferTimeMs(diskStore.getTransferTime());

                OSFileStore fileStore = matchFileStore(partition, fileStoreMap);
                if (fileStore != null) {
                    fileStore.updateAttributes();
                    // For example, 500 GB total with 120 GB usable records 380 GB used.
                    item.setUsed(fileStore.getTotalSpace() - fileStore.getUsableSpace());
                }
                ctx.getStatus().getStoragePartitions().add(item);
            }
        }
    }

    private Map<String, OSFileStore> createFileStoreMap(StatusCollectContext ctx) {
        Map<String, OSFileStore> result = new HashMap<>();
        for (OSFileStore fileStore : ctx.getOperatingSystem().getFileSystem().getFileStores()) {
            // The prefixes keep a mount path from colliding with a name or volume of the same
            // text. A later store with the same key replaces an earlier one.
            result.put("mount:" + fileStore.getMount(), fileStore);
            result.put("volume:" + fileStore.getVolume(), fileStore);
            result.put("name:" + fileStore.getName(), fileStore);
        }
        return result;
    }

    private OSFileStore matchFileStore(HWPartition partition, Map<String, OSFileStore> fileStoreMap) {
        // Unmounted partitions, whose mount point is null or blank, skip the mount lookup.
        if (partition.getMountPoint() != null && !partition.getMountPoint().isBlank()) {
            OSFileStore byMount = fileStoreMap.get("mount:" + partition.getMountPoint());
            if (byMount != null) {
                return byMount;
            }
        }
        OSFileStore byName = fileStoreMap.get("name:" + partition.getName());
        if (byName != null) {
            return byName;
        }
        return fileStoreMap.get("volume:" + partition.getIdentification());
    }
}
