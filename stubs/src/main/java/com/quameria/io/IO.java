// Stands in for the maker's com.quameria.io.IO: the file and stream helpers the tree calls (copy, hash, walk, read, write).
package com.quameria.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import javax.naming.NoPermissionException;

public final class IO {

    private IO() {
    }

    /** the path with exactly one trailing separator */
    public static String fitPath(String path) {
        return path.replaceAll("[/\\\\]+$", "") + File.separator;
    }

    /** a file whose parent directories exist */
    public static File file(String path) {
        File file = new File(path);
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        return file;
    }

    public static File dir(String path) throws NoPermissionException {
        File dir = new File(path);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new NoPermissionException("can not make dir: " + path);
        }
        return dir;
    }

    /** every regular file under the directory, recursively */
    public static List<File> listFile(File dir) throws IOException {
        try (var stream = Files.walk(dir.toPath())) {
            return new ArrayList<>(stream.filter(Files::isRegularFile).map(p -> p.toFile()).toList());
        }
    }

    /** deletes a file or a directory with all it holds */
    public static void destroy(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                destroy(child);
            }
        }
        file.delete();
    }

    public static String md5(File file) {
        try {
            return md5(new FileInputStream(file));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** hex MD5 of the whole stream, which is closed */
    public static String md5(InputStream in) throws IOException {
        try (DigestInputStream dis = new DigestInputStream(in, MessageDigest.getInstance("MD5"))) {
            dis.transferTo(OutputStream.nullOutputStream());
            return HexFormat.of().formatHex(dis.getMessageDigest().digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static byte[] toBytes(InputStream in) throws IOException {
        try (in) {
            return in.readAllBytes();
        }
    }

    public static byte[] toBytes(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    public static String toString(InputStream in) throws IOException {
        return new String(toBytes(in), StandardCharsets.UTF_8);
    }

    public static InputStream toInputStream(ByteArrayOutputStream baos) {
        return new ByteArrayInputStream(baos.toByteArray());
    }

    public static InputStream getInputStream(String path) throws FileNotFoundException {
        return new FileInputStream(path);
    }

    public static InputStream getInputStream(File file) throws FileNotFoundException {
        return new FileInputStream(file);
    }

    /** writes the rest of the stream to the file (parents made); the stream stays open */
    public static void toFile(File file, InputStream in) throws IOException, NoPermissionException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            dir(parent.getPath());
        }
        try (OutputStream out = new FileOutputStream(file)) {
            in.transferTo(out);
        }
    }

    public static void toOutputStream(InputStream in, OutputStream out) throws IOException {
        in.transferTo(out);
        out.flush();
    }

    /** copies bytes start to end (inclusive) of the stream */
    public static void toOutputStream(InputStream in, OutputStream out, long start, long end) throws IOException {
        in.skipNBytes(start);
        copy(in, out, end - start + 1);
    }

    public static void toOutputStream(OutputStream out, File file) throws IOException {
        Files.copy(file.toPath(), out);
        out.flush();
    }

    /** copies length bytes from position start */
    public static void toOutputStream(OutputStream out, RandomAccessFile raf, long start, long length) throws IOException {
        raf.seek(start);
        byte[] buffer = new byte[8192];
        for (int n; 0 < length && (n = raf.read(buffer, 0, (int) Math.min(buffer.length, length))) != -1; length -= n) {
            out.write(buffer, 0, n);
        }
        out.flush();
    }

    public static void toOutputStream(OutputStream out, byte[] data) throws IOException {
        out.write(data);
        out.flush();
    }

    private static void copy(InputStream in, OutputStream out, long length) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; 0 < length && (n = in.read(buffer, 0, (int) Math.min(buffer.length, length))) != -1; length -= n) {
            out.write(buffer, 0, n);
        }
        out.flush();
    }

    /** copies the file into the directory under its own name, reporting the bytes written so far */
    public static void copy(File source, String targetDir, OnWriteCallback callback) throws IOException {
        File target = file(fitPath(targetDir) + source.getName());
        long total = 0;
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                total += n;
                if (callback != null && !callback.handler(total, n)) {
                    break;
                }
            }
        }
    }

    /** copies a class-path resource (beside the anchor class, or at the root) to the path */
    public static void resourceToDisk(Class<?> anchor, String resourceName, String targetPath) throws IOException {
        InputStream found = anchor.getResourceAsStream(resourceName);
        if (found == null) {
            found = anchor.getResourceAsStream("/" + resourceName);
        }
        if (found == null) {
            throw new FileNotFoundException("resource not found: " + resourceName);
        }
        try (InputStream in = found) {
            Files.copy(in, file(targetPath).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    public interface OnWriteCallback {

        /**
         * @param total bytes of this file written so far
         * @param now   bytes of this step
         * @return false to stop the copy
         */
        boolean handler(long total, long now);
    }
}
