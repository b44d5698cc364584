/*
 * Packs files and directories into one gzip-compressed tar archive at the target path. Inputs are
 * first flattened into pairs of source file and entry name. A file keeps its own name, and a file
 * inside a directory keeps its path from the directory's parent. Each pair is then written as one
 * tar entry. The streams are layered as file, buffer, gzip and tar, and are closed from the tar
 * layer down to the file.
 */
package com.quameria.api.modules.system.task.async;

import ch.qos.logback.classic.Level;

import com.quameria.api.modules.system.entity.AsyncTask;
import com.quameria.api.modules.system.service.implement.AbstractAsyncTask;
import com.quameria.io.IO;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;

/**
 * @param fromList [in] files
 * @param to       [in] as tar file path
 */
public class FileTarAsyncTask extends AbstractAsyncTask {

    private final String to;
    private final List<String> fromList;

    public FileTarAsyncTask(List<String> fromList, String to) {
        this.fromList = fromList;
        this.to = to;
        this.type = AsyncTask.Type.FILE_TAR;
    }

    @Override
    protected void run() throws Exception {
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

        FileOutputStream fos = new FileOutputStream(to);
        BufferedOutputStream bos = new BufferedOutputStream(fos);
        GzipCompressorOutputStream gcos = new GzipCompressorOutputStream(bos);
        TarArchiveOutputStream taos = new TarArchiveOutputStream(gcos);
        // POSIX long-file mode stores names longer than the classic 100-character tar limit in PAX
        // headers instead of failing.
        taos.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
        try {
            for (Map.Entry<File, String> item : fromList.entrySet()) {
                pauseInterruptHandle();
                log(Level.INFO, item.getKey().getName());
                // The entry takes its size and times from the file, while its name comes from the
                // map, for example /b/c.txt for /a/b/c.txt under input /a/b.
                TarArchiveEntry tarEntry = new TarArchiveEntry(item.getKey(), item.getValue());
                taos.putArchiveEntry(tarEntry);
                // Each file is read into memory whole before it is written. The bytes written must
                // equal the size recorded in the entry, or closing the entry fails.
                taos.write(IO.toBytes(item.getKey()));
                taos.closeArchiveEntry();
                progress = 1d * ++i / total;
            }
            progress = 1;
        } finally {
            // finish writes the end-of-archive records before the layers close. The nested finally
            // still closes the file stream if closing an outer layer throws.
            try {
                taos.finish();
                taos.close();
                gcos.close();
                bos.close();
            } finally {
                fos.close();
            }
        }
    }
}
