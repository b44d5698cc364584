/*
 * Keeps one or more target directories in step with a source directory on a cron schedule. The
 * constructor rejects any target inside the source. Each run walks the source tree to plan, per
 * target, which directories to create and which files to copy. It then walks each target to plan
 * deletions of paths the source lacks. Creates, deletes and copies then run in that order. The
 * first tenth of progress covers creates and deletes, and the other nine tenths cover copied
 * bytes.
 */
package com.quameria.api.modules.system.task.async;

import ch.qos.logback.classic.Level;

import com.quameria.api.modules.system.bean.FileSyncConfig;
import com.quameria.api.modules.system.entity.AsyncTask;
import com.quameria.api.modules.system.service.implement.AbstractAsyncTask;
import com.quameria.io.IO;
import com.quameria.io.TreeFile;
import com.quameria.java.bean.timi.TimiCode;
import com.quameria.java.bean.timi.TimiException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("ALL")
public class FileSyncTask extends AbstractAsyncTask {

    /**
     * Supplies the source path, target paths, cron expression and MD5 flag, read both at
     * construction and on each run.
     */
    private final FileSyncConfig.Task config;

    public FileSyncTask(String name, FileSyncConfig.Task config) {
        this.config = config;
        this.name = name;
        isPeriodical = true;
        cron = config.getCron();
        type = AsyncTask.Type.FILE_SYNC;

        List<String> targetList = config.getTargets();
        // Targets whose absolute path is or lies under the source's absolute path are rejected, since
        // the source walk would then also cover the target.
        String sourceAbsPath = new File(config.getSource()).getAbsolutePath();
        for (int i = 0; i < targetList.size(); i++) {
            File target = new File(targetList.get(i));
            // Path.startsWith compares whole name elements. So /data/src2 is not inside /data/src,
            // but /data/src itself and /data/src/x are.
            if (target.getAbsoluteFile().toPath().startsWith(new File(sourceAbsPath).toPath())) {
                throw new TimiException(TimiCode.ERROR, "invalid target:%s that is in source:%s".formatted(target.getAbsolutePath(), sourceAbsPath));
            }
        }
    }

    @Override
    protected void run() throws Exception {
        status = AsyncTask.Status.RUNNING;
        log(Level.INFO, "building file tree");
        // 拷贝列表，目标文件 => 源文件
        Map<File, File> copyMap = new HashMap<>();
        // 创建列表
        List<File> mkdirList = new ArrayList<>();
        // 销毁列表
        List<File> destoryList = new ArrayList<>();
        // 头铁一搞，遍历所有文件夹里的所有东西，生成可拷贝清单和可创建清单
        List<String> targetList = config.getTargets();
        List<TreeFile> targetTreeFileList = new ArrayList<>();
        for (int i = 0; i < targetList.size(); i++) {
            targetTreeFileList.add(new TreeFile(targetList.get(i)));
        }
        log(Level.INFO, "scanning path:%s".formatted(new File(config.getSource()).getAbsolutePath()));
        TreeFile sourceTreeFile = new TreeFile(config.getSource());
        // For each source entry, relPath is appended to every target root. A file is queued when
        // its target is missing or differs in length, and a directory is queued when missing. The
        // copy map is keyed by target file, so each target path gets one copy.
        sourceTreeFile.foreach((relPath, sourceFile) -> {
            for (int i = 0; i < targetTreeFileList.size(); i++) {
                File targetFile = new File(IO.fitPath(targetTreeFileList.get(i).getAbsolutePath()) + relPath);
                if (sourceFile.isFile()) {
                    // 是文件，需要校验
                    if (!targetFile.exists() || targetFile.length() != sourceFile.length()) {
                        // 不存在或者大小不一致，拷贝（开启 MD5 比较时先计算 MD5）
                        if (config.isUseMD5Compare() && !IO.md5(targetFile).equals(IO.md5(sourceFile))) {
                            copyMap.put(targetFile, sourceFile);
                        } else {
                            copyMap.put(targetFile, sourceFile);
                        }
                    }
                } else {
                    // 是目录，直接创建
                    if (!targetFile.exists()) {
                        mkdirList.add(targetFile);
                    }
                }
            }
        });
        // 删除不存在的文件，遍历所有目标文件，如果源文件不存在，则删除
        for (int i = 0; i < targetTreeFileList.size(); i++) {
            TreeFile targetTreeFile = targetTreeFileList.get(i);
            // Deletions are planned from each target as it stands before this run's creates and
            // copies. Any target path whose relative path has no match in the source is queued.
            targetTreeFile.foreach((relPath, targetFile) -> {
                File sourceFile = new File(IO.fitPath(config.getSource()) + relPath);
                if (!sourceFile.exists()) {
                    // 源文件不存在，删除目标文件
                    destoryList.add(targetFile);
                }
            });
        }
        // Creates and deletes share the first tenth of progress. With 3 directories and 1
        // deletion, progress goes 0.025, 0.05, 0.075, 0.1.
        int easyActionTTL = mkdirList.size() + destoryList.size();
        int easyAction = 0;
        // 创建目录
        for (int j = 0; j < mkdirList.size(); j++) {
            pauseInterruptHandle();
            log(Level.INFO, "making dir:%s".formatted(mkdirList.get(j).getAbsolutePath()));
            IO.dir(mkdirList.get(j).getAbsolutePath());
            progress = ((1d * ++easyAction / easyActionTTL) * 0.1);
        }
        // 删除文件
        for (int j = 0; j < destoryList.size(); j++) {
            pauseInterruptHandle();
            log(Level.INFO, "destroying file:%s".formatted(destoryList.get(j).getAbsolutePath()));
            IO.destroy(destoryList.get(j));
            progress = ((1d * ++easyAction / easyActionTTL) * 0.1);
        }
        progress = 0.1;
        // 执行拷贝
        long copySizeTTL = 0;
        long copySize = 0;
        // The total sums the source length of every planned copy. A source copied to two targets
        // is counted twice, which matches the two copies made.
        List<File> copyList = new ArrayList<>(copyMap.values());
        for (int i = 0; i < copyList.size(); i++) {
            copySizeTTL = copySizeTTL + copyList.get(i).length();
        }
        for (Map.Entry<File, File> item : copyMap.entrySet()) {
            pauseInterruptHandle();
            log(Level.INFO, "copping file:%s to %s".formatted(item.getValue().getAbsolutePath(), item.getKey().getAbsolutePath()));
            long fileSize = item.getValue().length();
            // The running totals are copied into effectively final locals because the anonymous
            // callback cannot capture copySize, which is reassigned in the loop.
            long finalCopySize = copySize;
            long finalCopySizeTTL = copySizeTTL;
            // IO.copy receives the target's parent directory, so the copy keeps the source's name.
            // Source and target names match because both paths end in the same relPath.
            IO.copy(item.getValue(), item.getKey().getParentFile().getAbsolutePath(), new IO.OnWriteCallback() {
                @Override
                public boolean handler(long total, long now) {
                    // The callback's total is added to the bytes of files already copied. With 100
                    // of 400 planned bytes done and total 50, progress is 0.1 + 150/400 × 0.9 =
                    // 0.4375.
                    progress = 0.1 + ((1d * finalCopySize + total) / finalCopySizeTTL) * 0.9;
                    return true;
                }
            });
            copySize = copySize + fileSize;
        }
        progress = 1;
        log(Level.INFO, "synced");
        // Waits up to three seconds on this task's monitor before returning. A notify on this
        // object ends the wait early.
        synchronized (this) {
            wait(3000);
        }
    }

}
