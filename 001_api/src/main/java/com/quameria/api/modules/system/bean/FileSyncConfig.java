package com.quameria.api.modules.system.bean;

import java.util.List;

import lombok.Data;

/**
 * 文件同步配置
 */
public class FileSyncConfig {

    /**
     * 同步任务：按 cron 把 source 同步到每个 targets
     */
    @Data
    public static class Task {

        private String cron;
        private String source;
        private List<String> targets;
        private boolean useMD5Compare;
    }
}
