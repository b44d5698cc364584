/*
 * Sums the byte lengths of every regular file under a directory. It walks the tree breadth-first
 * through a queue and logs the running total after each file. Input that is not an existing
 * directory does no work and only marks the task complete.
 */
package com.quameria.api.modules.system.task.async;

import ch.qos.logback.classic.Level;

import com.quameria.api.modules.system.entity.AsyncTask;
import com.quameria.api.modules.system.service.implement.AbstractAsyncTask;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * @param file [in] file
 */
public class FileCalcSizeAsyncTask extends AbstractAsyncTask {

    private final File file;

    public FileCalcSizeAsyncTask(File file) {
        this.file = file;
        type = AsyncTask.Type.FILE_CALC_SIZE;
    }

    @Override
    protected void run() throws InterruptedException {
        long total = 0;
        // Progress is not updated during the walk because the number of files is unknown until the
        // queue drains. It becomes 1 only at the end.
        if (file != null && file.exists() && file.isDirectory()) {
            Deque<File> deque = new ArrayDeque<>();
            deque.addLast(file);
            while (!deque.isEmpty()) {
                File poll = deque.pollFirst();
                pauseInterruptHandle();
                if (poll.isDirectory()) {
                    // listFiles returns null for a directory that cannot be read, so such a
                    // directory is skipped rather than failing the task.
                    File[] files = poll.listFiles();
                    if (files != null) {
                        for (int i = 0; i < files.length; i++) {
                            deque.addLast(files[i]);
                        }
                    }
                } else {
                    total = total + poll.length();
                    log(Level.INFO, String.valueOf(total));
                }
            }
        }
        progress = 1;
    }
}
