// Stands in for the maker's com.quameria.io.TreeFile: a directory whose files and folders are walked with their relative paths.
package com.quameria.io;

import java.io.File;
import java.util.function.BiConsumer;

public class TreeFile extends File {

    public TreeFile(String path) {
        super(path);
    }

    /** every file and folder below this one, parents first, with its path relative to this one */
    public void foreach(BiConsumer<String, File> callback) {
        walk(this, "", callback);
    }

    private static void walk(File dir, String prefix, BiConsumer<String, File> callback) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            String relPath = prefix + child.getName();
            callback.accept(relPath, child);
            if (child.isDirectory()) {
                walk(child, relPath + separator, callback);
            }
        }
    }
}
