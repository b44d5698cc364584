// Stands in for the maker's com.quameria.utils.OS: the running system's name, platforms and file-system constants.
package com.quameria.utils;

import java.io.File;
import java.util.Comparator;

public final class OS {

    public static final String NAME = System.getProperty("os.name");

    private OS() {
    }

    /** false for empty text, control characters and * ? " < > | (separators are allowed: callers pass paths too) */
    public static boolean isValidFileName(String name) {
        return name != null && !name.isEmpty() && name.chars().noneMatch(c -> c < 0x20 || "*?\"<>|".indexOf(c) != -1);
    }

    public enum Platform {
        WINDOWS, LINUX, MAC
    }

    public interface FileSystem {

        String SEP = File.separator;

        Comparator<File> COMPARATOR_FILE_NAME = Comparator.comparing(File::getName);
    }
}
