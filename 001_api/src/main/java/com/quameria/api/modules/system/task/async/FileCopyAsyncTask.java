/*
 * Copies files and directories into a target directory. It first flattens the inputs into a map
 * from each source file to its path relative to that input's parent. It then copies each entry
 * under the target, creating parent directories and replacing existing files. Inputs that do not
 * exist are silently skipped.
 */
package com.quameria.api.modules.system.task.async;

import ch.qos.logback.classic.Level;

import com.quameria.api.modules.system.entity.AsyncTask;
import com.quameria.api.modules.system.service.implement.AbstractAsyncTask;
import com.quameria.io.IO;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @param fromList [in] files
 * @param to       [in] target directory path
 */
public class FileCopyAsyncTask extends AbstractAsyncTask {

    private final String to;
    private final List<String> fromList;

    public FileCopyAsyncTask(List<String> fromList, String to) {
        this.fromList = fromList;
        this.to = to;
        this.type = AsyncTask.Type.FILE_COPY;
    }

    @Override
    protected void run() throws Exception {
        // This local map shadows the field. Because keys are files, a file listed twice is copied
        // once, and copies run in hash map order, not input order.
        Map<File, String> fromList = new HashMap<>();
        for (int i = 0; i < this.fromList.size(); i++) {
            pauseInterruptHandle();
            File file = new File(this.fromList.get(i));
            if (file.exists()) {
                if (file.isFile()) {
                    fromList.put(file, file.getName());
                } else {
                    String basePath = file.getParentFile().getAbsolutePath();
                    List<File> files = IO.listFile(file);
                    for (int j = 0; j < files.size(); j++) {
                        // Cutting off the parent's path keeps the directory's own name. For input
                        // /a/b, the file /a/b/c.txt becomes /b/c.txt and is appended to the target
                        // path.
                        fromList.put(files.get(j), files.get(j).getAbsolutePath().substring(basePath.length()));
                    }
                }
            }
        }
        int total = fromList.size();
        int i = 0;
        for (Map.Entry<File, String> item : fromList.entrySet()) {
            pauseInterruptHandle();
            log(Level.INFO, item.getKey().getName());
            File toFile = new File(IO.fitPath(to) + item.getValue());
            IO.dir(toFile.getParent());
            Files.copy(item.getKey().toPath(), toFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // With no files the loop is skipped and progress is set straight to 1 below.
            progress = 1d * ++i / total;
        }
        progress = 1;
    }
}
