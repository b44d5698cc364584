/*
 * Background task that extracts every entry of a zip archive into a target folder and reports
 * per-file progress. It reads the archive twice: the first pass counts the non-directory entries,
 * and the second extracts them. Before each entry is written, the second pass checks that the
 * entry's resolved path stays under the normalized target folder. An entry that would land outside
 * that folder aborts the whole run with an IOException. Entries extracted before that point stay
 * on disk.
 */
package com.quameria.api.modules.system.task.async;

import ch.qos.logback.classic.Level;

import com.quameria.api.modules.system.entity.AsyncTask;
import com.quameria.api.modules.system.service.implement.AbstractAsyncTask;
import com.quameria.io.IO;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * @param zipFile [in] zip file
 * @param unZipTo [in] to directory path
 */
public class FileUnZipAsyncTask extends AbstractAsyncTask {

    private final File zipFile;
    private final String unZipTo;

    public FileUnZipAsyncTask(File zipFile, String unZipTo) {
        this.zipFile = zipFile;
        this.unZipTo = unZipTo;
        this.type = AsyncTask.Type.FILE_UNZIP;
    }

    @Override
    protected void run() throws Exception {
        // try-with-resources closes the archive even when extraction stops on an exception.
        try (ZipFile zip = new ZipFile(zipFile)) {
            // 文件数量（不含目录）
            int total = 0;
            // Only files are counted, so directory entries never move the progress value.
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                if (!entries.nextElement().isDirectory()) {
                    total++;
                }
            }
            int i = 0;
            // The absolute, normalized target folder is the reference that every entry path is
            // compared against.
            Path basePath = new File(IO.fitPath(unZipTo)).toPath().toAbsolutePath().normalize();
            // A fresh enumeration is needed because the counting pass used up the first one.
            entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // The pause and interrupt check runs once per entry, before anything from that
                // entry is written.
                pauseInterruptHandle();
                // The entry name is appended to the fitted folder string, and the result is only
                // trusted after the check on the next line.
                String path = IO.fitPath(unZipTo) + entry.getName();
                requireInside(basePath, path, entry.getName());
                log(Level.INFO, path);
                if (entry.isDirectory()) {
                    IO.dir(path);
                } else {
                    IO.toFile(IO.file(path), zip.getInputStream(entry));
                    // Pre-increment counts this file before dividing, e.g. the 3rd of 4 files
                    // gives 0.75. If the archive holds only directories, this line never runs, so
                    // total = 0 is never a divisor.
                    progress = 1d * ++i / total;
                }
            }
            // Sets the final value to 1 even for an archive with no files.
            progress = 1;
        }
    }

    /**
     * Path.startsWith compares whole name elements, so /data/ab does not count as inside /data/a.
     * Normalizing first removes .. segments, so an entry named ../x resolves outside the base and
     * throws.
     */
    private static void requireInside(Path basePath, String path, String entryName) throws IOException {
        Path target = new File(path).toPath().toAbsolutePath().normalize();
        if (!target.startsWith(basePath)) {
            throw new IOException("invalid zip entry: " + entryName);
        }
    }
}
