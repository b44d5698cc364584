/*
 * Container for the shapes of the system-status response. The outer class holds no data. Snapshot
 * gathers the current OS, CPU, memory, JVM, network, hardware and storage readings. Point is one
 * sample of a time series. Fields with boxed types (Double, Long) can be null when a reading is
 * absent. Fields with primitive types fall back to 0 when they are never set. Units follow the
 * field names: bytes, milliseconds, bytes per second, percent and degrees Celsius.
 */
package com.quameria.api.modules.system.vo;

import java.util.List;

import lombok.Data;

/**
 * 系统状态视图数据
 */
public class SystemStatusDataView {

    /**
     * One full reading, made of one object per subsystem plus a list with one entry per storage
     * partition.
     */
    @Data
    public static class Snapshot {

        private OS os;
        private CPU cpu;
        private Memory memory;
        private JVM jvm;
        private Network network;
        private Hardware hardware;
        private List<StoragePartition> storagePartitions;
    }

    @Data
    public static class OS {

        private String name;
        private long bootAt;
    }

    @Data
    public static class CPU {

        private String model;
        private int physicalCores;
        private int logicalCores;
        /**
         * Usage figures are boxed so that a missing sample can be sent as null instead of 0, while
         * the core counts and temperature are primitives.
         */
        private Double usageTotal;
        private Double usageSystem;
        private double temperatureCelsius;
    }

    @Data
    public static class Memory {

        private long totalBytes;
        /**
         * Totals are primitive but used amounts are boxed, so an unknown usage is null while the
         * total still reports.
         */
        private Long usedBytes;
        private long swapTotalBytes;
        private Long swapUsedBytes;
    }

    @Data
    public static class JVM {

        private String name;
        private String version;
        private long bootAt;
        private long heapInitBytes;
        private long heapMaxBytes;
        private Long heapUsedBytes;
        private Long heapCommittedBytes;
        /**
         * Only one collector's figures are held, in the single nested GC object.
         */
        private GC gc;
    }

    @Data
    public static class GC {

        private String collector;
        private long cycleCount;
        private long pauseCount;
        private long lastPauseAt;
        private long lastRecoveredBytes;
    }

    @Data
    public static class Network {

        private String interfaceName;
        private String mac;
        private long rxBytesPerSecond;
        private long txBytesPerSecond;
        private long rxTotalBytes;
        private long txTotalBytes;
        private long rxPacketsTotal;
        private long txPacketsTotal;
        private long inErrors;
        private long outErrors;
        private long inDrops;
        private long collisions;
    }

    @Data
    public static class Hardware {

        /**
         * Holds one speed per fan; an empty list is possible when no fans are reported.
         */
        private List<Integer> fanSpeeds;
        private Baseboard baseboard;
        private Firmware firmware;
    }

    @Data
    public static class Baseboard {

        private String manufacturer;
        private String model;
        private String version;
        private String serialNumber;
    }

    @Data
    public static class Firmware {

        private String manufacturer;
        private String name;
        private String description;
        private String version;
        private String releaseDate;
    }

    @Data
    public static class StoragePartition {

        private String diskName;
        private String diskModel;
        private String diskSerial;
        private String partitionId;
        private String partitionName;
        private String partitionType;
        private String uuid;
        private String mountPoint;
        private long total;
        /**
         * used and usagePercent can be null when only the partition size is known, while total
         * defaults to 0.
         */
        private Long used;
        private Double usagePercent;
        private long transferTimeMs;
    }

    /**
     * Time-series sample, with every field boxed, including the time 'at', so a series can carry
     * gaps as nulls.
     */
    @Data
    public static class Point {

        private Long at;
        private Double cpuUsagePercent;
        private Double cpuSystemPercent;
        private Long memoryUsedBytes;
        private Long swapUsedBytes;
        private Long heapUsedBytes;
        private Long heapCommittedBytes;
        private Long gcCycleTimeMs;
        private Long gcPauseTimeMs;
        private Long rxBytesPerSecond;
        private Long txBytesPerSecond;
    }
}
