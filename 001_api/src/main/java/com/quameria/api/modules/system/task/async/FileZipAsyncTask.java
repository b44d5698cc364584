/*
 * Packs files and directories into one zip archive at the target path. Inputs are first flattened
 * into pairs of source file and relative path. Each file is then streamed into its own entry in 4
 * KB chunks. The output is layered as file stream, CRC32 checksum stream and zip stream. No
 * separate directory entries are written, so directories exist only through entry names. Progress
 * advances once per file.
 */
package com.quameria.api.modules.system.task.async;

import ch.qos.logback.classic.Level;

import com.quameria.api.modules.system.entity.AsyncTask;
import com.quameria.api.modules.system.service.implement.AbstractAsyncTask;
import com.quameria.io.IO;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * @param fromList [in] files
 * @param to       [in] as zip file path
 */
public class FileZipAsyncTask extends AbstractAsyncTask {

    private final String to;
    private final List<String> fromList;

    public FileZipAsyncTask(List<String> fromList, String to) {
        this.fromList = fromList;
        this.to = to;
        this.type = AsyncTask.Type.FILE_ZIP;
    }

    @Override
    protected void run() throws Exception {
        // A file inside a directory maps to its path after the directory's parent, so the
        // directory's own name leads the entry. Because keys are files, a path listed twice is
        // packed once, and entries follow hash map order.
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

        ZipOutputStream zos = null;
        CheckedOutputStream cos = null;
        FileOutputStream fos = null;
        try {
            File zipFile = IO.file(to);
            fos = new FileOutputStream(zipFile);
            // The CRC32 layer checksums every byte that reaches the file, zip headers included.
            cos = new CheckedOutputStream(fos, new CRC32());
            zos = new ZipOutputStream(cos);
            for (Map.Entry<File, String> item : fromList.entrySet()) {
                pauseInterruptHandle();
                log(Level.INFO, item.getKey().getName());
                // Entry names are the relative paths; for directory input /a/b, file /a/b/c.txt is
                // stored as b/c.txt.
                ZipEntry entry = new ZipEntry(item.getValue().replace(File.separatorChar, '/').replaceFirst("^/+", ""));
                // putNextEntry closes any previous entry still open. Two inputs that yield the
                // same name make it throw a duplicate-entry ZipException.
                zos.putNextEntry(entry);
                FileInputStream fis = new FileInputStream(item.getKey());
                BufferedInputStream bis = new BufferedInputStream(fis);
                try {
                    byte[] buffer = new byte[4096];
                    int l;
                    while ((l = bis.read(buffer)) != -1) {
                        zos.write(buffer, 0, l);
                    }
                } finally {
                    bis.close();
                    fis.close();
                }
                zos.closeEntry();
                // With 5 files, progress goes 0.2, 0.4 and so on up to 1. With no files the loop
                // is skipped and progress is set straight to 1 below.
                progress = 1d * ++i / total;
            }
            progress = 1;
        } finally {
            // The zip stream is closed first. Closing it writes the central directory, without
            // which the archive cannot be read, and also closes the streams beneath it.
            if (zos != null) {
                zos.flush();
                zos.close();
            }
            if (cos != null) {
                cos.flush();
                cos.close();
            }
            if (fos != null) {
                fos.flush();
                fos.close();
            }
        }
    }
}
