/*
 * Moves files and directories into a target directory in three passes. The first pass flattens
 * each input into pairs of source file and relative path. The second renames each file into place
 * under the target, creating parent directories and stopping with an error at the first failed
 * rename. The third deletes what remains of the original inputs, such as the emptied source
 * directories.
 */
package com.quameria.api.modules.system.task.async;

import ch.qos.logback.classic.Level;

import com.quameria.api.modules.system.entity.AsyncTask;
import com.quameria.api.modules.system.service.implement.AbstractAsyncTask;
import com.quameria.io.IO;
import com.quameria.java.bean.timi.TimiCode;
import com.quameria.java.bean.timi.TimiException;

import java.io.File;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @param fromList [in] files
 * @param to       [in] target directory path
 */
public class FileMoveAsyncTask extends AbstractAsyncTask {

    private final String to;
    private final List<String> fromList;

    public FileMoveAsyncTask(List<String> fromList, String to) {
        this.fromList = fromList;
        this.to = to;
        this.type = AsyncTask.Type.FILE_MOVE;
    }

    @Override
    protected void run() throws Exception {
        // The flattening matches the copy task: a file maps to its name, and a file inside a
        // directory maps to its path after the directory's parent, so /a/b/c.txt under input /a/b
        // becomes /b/c.txt.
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
            // renameTo reports failure by returning false rather than throwing, so the result is
            // checked. Files moved before a failure stay at their new place.
            if (!item.getKey().renameTo(toFile)) {
                throw new TimiException(TimiCode.ERROR, "移动失败：" + item.getKey().getAbsolutePath() + " -> " + toFile.getAbsolutePath());
            }
            progress = 1d * ++i / total;
        }
        progress = 1;
        // Cleanup is reached only after every rename has succeeded.
        for (int j = 0; j < this.fromList.size(); j++) {
            pauseInterruptHandle();
            File file = new File(this.fromList.get(j));
            // An item cut into its own folder was renamed onto itself and is kept.
            Path target = new File(IO.fitPath(to) + file.getName()).toPath().toAbsolutePath().normalize();
            if (file.exists() && !target.equals(file.toPath().toAbsolutePath().normalize())) {
                IO.destroy(file);
            }
        }
    }
}
