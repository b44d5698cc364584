/*
 * Extracts a tar archive into a target directory, decompressing it with gzip when the file name
 * ends in gz. The archive is read twice. getTotal first counts the entries that are not
 * directories, so progress can be reported as a fraction. run then reads the archive again, checks
 * that each entry resolves inside the target, and creates directories or writes files. An entry
 * that would land outside the target stops extraction with an IOException.
 */
package com.quameria.api.modules.system.task.async;

import ch.qos.logback.classic.Level;

import com.quameria.api.modules.system.entity.AsyncTask;
import com.quameria.api.modules.system.service.implement.AbstractAsyncTask;
import com.quameria.io.IO;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Path;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;

/**
 * @param tarFile [in] tar file
 * @param unTarTo [in] to directory path
 */
@SuppressWarnings("ALL")
public class FileUnTarAsyncTask extends AbstractAsyncTask {

    private final File tarFile;
    private final String unTarTo;

    public FileUnTarAsyncTask(File tarFile, String unTarTo) {
        this.tarFile = tarFile;
        this.unTarTo = unTarTo;
        this.type = AsyncTask.Type.FILE_UNTAR;
    }

    @Override
    protected void run() throws Exception {
        int total = getTotal();
        FileInputStream fis = new FileInputStream(tarFile);
        GzipCompressorInputStream gcis = null;
        TarArchiveInputStream tais;
        if (tarFile.getName().endsWith("gz")) {
            gcis = new GzipCompressorInputStream(fis);
            tais = new TarArchiveInputStream(gcis);
        } else {
            tais = new TarArchiveInputStream(fis);
        }
        try {
            TarArchiveEntry entry;
            int i = 0;
            // The base is made absolute and normalized so it compares like with like against each
            // normalized entry target.
            Path basePath = new File(IO.fitPath(unTarTo)).toPath().toAbsolutePath().normalize();
            while ((entry = tais.getNextEntry()) != null) {
                pauseInterruptHandle();
                // Entry names are appended to the target path as they are. A name such as ../x
                // therefore resolves above the base and is rejected by the next line before
                // anything is written.
                String path = IO.fitPath(unTarTo) + entry.getName();
                requireInside(basePath, path, entry.getName());
                log(Level.INFO, path);
                if (entry.isDirectory()) {
                    IO.dir(path);
                } else {
                    IO.toFile(IO.file(path), tais);
                    // Only files advance progress, which matches getTotal counting only
                    // non-directories. With 4 files, progress goes 0.25, 0.5, 0.75, 1.
                    progress = 1d * ++i / total;
                }
            }
            progress = 1;
        } finally {
            tais.close();
            if (gcis != null) {
                gcis.close();
            }
            fis.close();
        }
    }

    /**
     * Normalizing removes . and .. segments first. With base /out, the entry a/../../etc/x
     * resolves to /etc/x, which fails the element-wise startsWith and throws.
     */
    private static void requireInside(Path basePath, String path, String entryName) throws IOException {
        Path target = new File(path).toPath().toAbsolutePath().normalize();
        if (!target.startsWith(basePath)) {
            throw new IOException("invalid tar entry: " + entryName);
        }
    }

    /**
     * 获取文件数量（不含目录）
     */
    private int getTotal() throws IOException, InterruptedException {
        int total = 0;
        FileInputStream fis = new FileInputStream(tarFile);
        GzipCompressorInputStream gcis = null;
        TarArchiveInputStream tais;
        // If the gzip header cannot be read, the constructor throws. The file stream is closed
        // here because no try block covers it yet.
        if (tarFile.getName().endsWith("gz")) {
            try {
                gcis = new GzipCompressorInputStream(fis);
            } catch (IOException e) {
                fis.close();
                throw e;
            }
            tais = new TarArchiveInputStream(gcis);
        } else {
            tais = new TarArchiveInputStream(fis);
        }
        try {
            ArchiveEntry entry;
            while ((entry = tais.getNextEntry()) != null) {
                pauseInterruptHandle();
                if (!entry.isDirectory()) {
                    total++;
                }
            }
        } finally {
            tais.close();
            if (gcis != null) {
                gcis.close();
            }
            fis.close();
        }
        return total;
    }
}
