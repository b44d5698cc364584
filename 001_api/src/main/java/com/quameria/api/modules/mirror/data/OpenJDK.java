package com.quameria.api.modules.mirror.data;

import com.quameria.utils.OS;

import lombok.Data;

@Data
public class OpenJDK {

    public enum Type {

        JDK,
        JRE
    }

    private String name;
    private String version;
    private Type type;
    private OS.Platform platform;
    /**
     * The download URL while syncing; the stored file's mongoId once mirrored.
     */
    private String data;

}
