/*
 * Snapshot of one file's name, path, type, size and modification time, read once when built from a
 * File.
 */
package com.quameria.api.modules.system.bean;

import java.io.File;

import lombok.Data;

/**
 * 服务器文件
 */
@Data
public class ServerFile {

    private String name;
    private String absolutePath;
    private boolean isDirectory;
    private long size;
    private long lastModified;

    /**
     * With this constructor, Lombok adds no no-arg one; a missing file reads as length 0 and
     * lastModified 0.
     */
    public ServerFile(File file) {
        name = file.getName();
        absolutePath = file.getAbsolutePath();
        isDirectory = file.isDirectory();
        size = file.length();
        lastModified = file.lastModified();
    }
}
