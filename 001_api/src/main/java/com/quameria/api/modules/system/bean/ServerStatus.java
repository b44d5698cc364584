/*
 * Single Spring-managed holder of the latest server readings: fixed facts such as OS, hardware and
 * JVM names, running counters, and per-metric histories kept as deques of numbers beside the
 * shared updateAxis sample timeline. Every holder object here is final and the outer class has
 * getters only, so readers and writers work on the same instances and change them in place. The
 * nested @Data classes add setters for their scalar fields.
 */
package com.quameria.api.modules.system.bean;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import lombok.Data;
import lombok.Getter;

import org.springframework.stereotype.Component;

/**
 * 服务器状态，采集任务写入、状态服务读取，两者都锁定本对象
 */
@Getter
@Component
public class ServerStatus {

    /** 采样时间轴 */
    private final Deque<Number> updateAxis = new ArrayDeque<>();

    private final OS os = new OS();
    private final CPU cpu = new CPU();
    private final Memory memory = new Memory();
    private final JVM jvm = new JVM();
    private final Network network = new Network();
    private final Hardware hardware = new Hardware();
    /**
     * Filled in place, since the list is final and has no setter.
     */
    private final List<StoragePartition> storagePartitions = new ArrayList<>();

    @Data
    public static class OS {

        private String name;
        private long bootAt;
    }

    @Data
    public static class CPU {

        private String name;
        private int coreCount;
        private int logicalCount;
        private double temperature;
        /**
         * The history deques have getters but no setters, so they are changed in place; nothing in
         * this class bounds their length.
         */
        private final Deque<Number> used = new ArrayDeque<>();
        private final Deque<Number> system = new ArrayDeque<>();
    }

    @Data
    public static class Memory {

        private long size;
        private long swapSize;
        private final Deque<Number> used = new ArrayDeque<>();
        private final Deque<Number> swapUsed = new ArrayDeque<>();
    }

    @Data
    public static class JVM {

        private long bootAt;
        private String name;
        private String version;
        private String gcName;
        private final JVMMemory memory = new JVMMemory();
        private final GC gc = new GC();
    }

    @Data
    public static class JVMMemory {

        private long init;
        private long max;
        private final Deque<Number> used = new ArrayDeque<>();
        private final Deque<Number> committed = new ArrayDeque<>();
    }

    @Data
    public static class GC {

        private long syncCycles;
        private long syncCyclesTimeTotal;
        private long pauses;
        private long pausesTimeTotal;
        private long lastPauseAt;
        private long lastRecoverySize;
        private final Deque<Number> syncCyclesTime = new ArrayDeque<>();
        private final Deque<Number> pausesTime = new ArrayDeque<>();
    }

    @Data
    public static class Network {

        private String name;
        private String mac;
        private long recvNow;
        private long sentNow;
        private long recvTotal;
        private long sentTotal;
        private long recvPacketsTotal;
        private long sentPacketsTotal;
        private long inErrors;
        private long outErrors;
        private long inDrops;
        private long collisions;
        private final Deque<Number> recv = new ArrayDeque<>();
        private final Deque<Number> sent = new ArrayDeque<>();
    }

    @Data
    public static class Hardware {

        /**
         * Unlike the other collections, fanSpeeds is not final and has a setter, so it can be
         * replaced as a whole list.
         */
        private List<Integer> fanSpeeds = new ArrayList<>();
        private final Baseboard baseboard = new Baseboard();
        private final Firmware firmware = new Firmware();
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
         * Boxed, so it can stay null, while total and transferTimeMs default to 0.
         */
        private Long used;
        private long transferTimeMs;
    }
}
