/*
 * Performs file operations on the server inside a configured base directory: listing,
 * breadth-first name search, directory creation, rename, reading, upload and deletion. Relative
 * paths go through getPath, which joins them onto the base. requireInBase then rejects any path
 * whose normalized absolute form leaves the base. A second, prefix-based rule in canAccess uses
 * the allow and exclude lists of the shared FilterOption and is skipped for high-authority keys.
 * rename, doFilter and destroy apply that rule, while list and search return entries without it.
 */
package com.quameria.api.modules.system.service.implement;

import com.quameria.api.modules.common.service.SettingService;
import com.quameria.api.modules.system.bean.ServerFile;
import com.quameria.api.modules.system.bean.TransferFile;
import com.quameria.api.modules.system.service.AsyncTaskService;
import com.quameria.api.modules.system.service.FileService;
import com.quameria.api.modules.system.util.SystemAPIInterceptor;
import com.quameria.io.IO;
import com.quameria.java.TimiJava;
import com.quameria.java.bean.timi.TimiCode;
import com.quameria.java.bean.timi.TimiException;
import com.quameria.utils.Decoder;
import com.quameria.utils.OS;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import javax.naming.NoPermissionException;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;
import org.springframework.stereotype.Service;

/**
 * 服务器文件控制实现类
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class FileServiceImplement implements TimiJava, FileService {

    private final SettingService settingService;
    private final AsyncTaskService asyncTaskService;
    /**
     * Tells canAccess whether the current request carries a high-authority key, which skips the
     * prefix lists entirely.
     */
    private final SystemAPIInterceptor interceptor;
    private final ScheduledTaskRegistrar scheduledTaskRegistrar;

    /** 文件管理根目录 */
    @Value("${system.file.base-path:data/file}")
    private String basePath;

    /**
     * 过滤选项
     */
    private FilterOption option;

    @PostConstruct
    private void fileSyncPostConstruct() {
    }

    @PostConstruct
    private void fileFilterPostConstruct() {
    }

    /**
     * Prefix lists read by canAccess. A path is allowed when it starts with any allow entry, and
     * an empty allow list allows every path. A path that starts with any exclude entry is then
     * denied.
     */
    @Getter
    @Setter
    @ToString
    @EqualsAndHashCode
    public static class FilterOption {
        List<String> allow;
        List<String> exclude;
    }

    @Override
    public boolean canAccess(String path) {
        if (interceptor.isHighAuthorityKey()) return true;
        // Example: allow ["/data/a"] and exclude ["/data/a/tmp"]. "/data/a/x" passes,
        // "/data/a/tmp/y" is allowed then excluded, and "/data/b" fails the allow step. Matching
        // is plain string prefix, so "/data/ab" also passes.
        boolean allowed = option.allow.isEmpty();
        for (String allow : option.allow) {
            if (path.startsWith(allow)) allowed = true;
        }
        if (!allowed) return false;
        for (String exclude : option.exclude) {
            if (path.startsWith(exclude)) return false;
        }
        return true;
    }

    @Override
    public void checkAccessPermission(String path) {
        // Returns quietly when access is granted and otherwise throws PERMISSION_ERROR.
        if (canAccess(path)) return;
        throw new TimiException(TimiCode.PERMISSION_ERROR, "TODO invalid permission");
    }

    /**
     * Removes entries from the list passed in and returns that same list, so it must be
     * modifiable. Each entry is judged by its absolute path.
     */
    @Override
    public List<ServerFile> doFilter(List<ServerFile> list) {
        // 移除无权访问的项
        list.removeIf(item -> !canAccess(item.getAbsolutePath()));
        return list;
    }

    @Override
    public List<ServerFile> list(String path) {
        // getPath throws PERMISSION_ERROR before any disk access if the path escapes the base.
        File file = new File(getPath(path));
        if (file.exists()) {
            List<ServerFile> result = new ArrayList<>();
            // listFiles gives null for a regular file or on an I/O error, which produces an empty
            // result rather than an exception.
            File[] files = file.listFiles();
            if (files != null) {
                List<File> list = new ArrayList<>(List.of(files));
                list.sort(OS.FileSystem.COMPARATOR_FILE_NAME);
                for (int i = 0; i < list.size(); i++) {
                    result.add(new ServerFile(list.get(i)));
                }
            }
            return result;
        }
        throw new TimiException(TimiCode.RESULT_NULL, "文件或路径不存在");
    }

    @Override
    public boolean isExist(String path) {
        return new File(getPath(path)).exists();
    }

    @Override
    public List<ServerFile> search(String path, String keyword) {
        File file = new File(getPath(path));
        if (file.exists()) {
            List<ServerFile> result = new ArrayList<>();
            // Breadth-first walk using a FIFO queue. Names are matched by case-sensitive
            // substring, and a matching directory is both returned and queued for descent.
            Deque<File> directoryQueue = new ArrayDeque<>();
            directoryQueue.addLast(file);
            while (!directoryQueue.isEmpty()) {
                File directory = directoryQueue.pollFirst();
                File[] files = directory.listFiles();
                if (files != null) {
                    for (int i = 0; i < files.length; i++) {
                        if (files[i].getName().contains(keyword)) {
                            result.add(new ServerFile(files[i]));
                            // The walk stops once the result exceeds 100, so at most 101 entries
                            // come back, and traversal order decides which ones.
                            if (100 < result.size()) return result;
                        }
                        if (files[i].isDirectory()) {
                            directoryQueue.addLast(files[i]);
                        }
                    }
                }
            }
            return result;
        } else {
            throw new TimiException(TimiCode.RESULT_NULL, "文件或路径不存在");
        }
    }

    @Override
    public File mkdir(String path, String name) {
        // The new name is appended after path resolution and the combined path is checked again,
        // so a name that climbs out of the base is rejected.
        String uri = requireInBase(IO.fitPath(getPath(path)) + name);
        try {
            return IO.dir(uri);
        } catch (NoPermissionException e) {
            throw new TimiException(TimiCode.PERMISSION_ERROR, "权限错误");
        }
    }

    @Override
    public boolean rename(String from, String to) {
        File source = new File(getPath(from));
        // Both source and target are checked against the prefix rules by absolute path, on top of
        // the base check in getPath.
        checkAccessPermission(source.getAbsolutePath());
        File target = new File(getPath(to));
        checkAccessPermission(target.getAbsolutePath());
        if (source.exists()) {
            // renameTo reports failure as false, the same result as a missing source.
            return source.renameTo(target);
        }
        return false;
    }

    @Override
    public InputStream getInputStream(String path) {
        try {
            return IO.getInputStream(getPath(path));
        } catch (FileNotFoundException e) {
            throw new TimiException(TimiCode.RESULT_NULL, "找不到文件");
        }
    }

    @Override
    public void upload(TransferFile file) {
        // The path arrives URL-encoded and is decoded before it is resolved against the base.
        String path = getPath(Decoder.url(file.getPath()));
        if (file.getName() == null) {
            throw new TimiException(TimiCode.ARG_MISS, "缺少参数：name");
        }
        String fileName = Decoder.url(file.getName());

        if (!OS.isValidFileName(path)) {
            throw new TimiException(TimiCode.ARG_BAD, "路径名称不合法：" + path);
        }
        if (!OS.isValidFileName(fileName)) {
            throw new TimiException(TimiCode.ARG_BAD, "文件名称不合法：" + fileName);
        }

        // Only a complete upload is written: the declared length must equal the size actually
        // received. Otherwise the data is discarded and an ERROR is thrown.
        if (file.getLength() == file.getFile().getSize()) {
            try {
                // The decoded file name is appended after resolution, so the full target is
                // checked against the base once more.
                toFile(new File(requireInBase(IO.fitPath(path) + fileName)), file.getFile().getInputStream());
            } catch (IOException e) {
                log.error("get request input stream error", e);
                throw new TimiException(TimiCode.ARG_BAD, "获取文件输入流失败");
            }
        } else {
            log.error("request submit request size: {}, receive request size: {}", file.getLength(), file.getFile().getSize());
            throw new TimiException(TimiCode.ERROR, "不完整上传文件，已忽略");
        }
    }

    @Override
    public void toFile(File file, InputStream is) {
        // I/O failures map to ERROR and permission failures to PERMISSION_ERROR.
        try {
            IO.toFile(file, is);
        } catch (IOException e) {
            throw new TimiException(TimiCode.ERROR);
        } catch (NoPermissionException e) {
            throw new TimiException(TimiCode.PERMISSION_ERROR);
        }
    }

    @Override
    public void destroy(String... list) {
        // These paths are used as given, not resolved through getPath. Each is deleted only if it
        // passes the access check, exists and is writable; any other entry is skipped without
        // error.
        for (int i = 0; i < list.length; i++) {
            File file = new File(list[i]);
            if (canAccess(file)) {
                if (file.exists() && file.canWrite()) {
                    IO.destroy(file);
                }
            }
        }
    }

    private String getPath(String path) {
        // An empty path means the base itself. Otherwise the text is concatenated directly: base
        // "data/file" with "/docs" gives "data/file/docs". "docs" would give "data/filedocs",
        // which requireInBase rejects.
        if (TimiJava.isEmpty(path)) {
            return basePath;
        } else {
            return requireInBase(basePath + path);
        }
    }

    private String requireInBase(String path) {
        // Path.startsWith compares whole name elements after normalization. So "data/file/../x"
        // resolves outside the base and is rejected, and a sibling such as "data/filex" does not
        // count as inside.
        Path base = Paths.get(getPath(null)).toAbsolutePath().normalize();
        Path target = Paths.get(path).toAbsolutePath().normalize();
        if (!target.startsWith(base)) {
            throw new TimiException(TimiCode.PERMISSION_ERROR, "权限错误");
        }
        // Returns the caller's string unchanged, not the normalized form.
        return path;
    }
}
