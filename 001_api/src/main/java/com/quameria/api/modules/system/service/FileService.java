package com.quameria.api.modules.system.service;

import com.quameria.api.modules.system.bean.ServerFile;
import com.quameria.api.modules.system.bean.TransferFile;
import com.quameria.java.bean.timi.TimiException;

import java.io.File;
import java.io.InputStream;
import java.util.List;

/**
 * 文件服务
 */
public interface FileService {

    /**
     * Boolean form of the access check for a path string.
     */
    boolean canAccess(String path) throws TimiException;

    /**
     * Converts to an absolute path first, so a relative File resolves against the process working
     * directory before the check.
     */
    default boolean canAccess(File path) throws TimiException {
        return canAccess(path.getAbsolutePath());
    }

    /**
     * Void form of the access check; it reports only through TimiException.
     */
    void checkAccessPermission(String path) throws TimiException;

    /**
     * Uses the same absolute-path conversion as canAccess(File), so both checks see paths in one
     * form.
     */
    default void checkAccessPermission(File path) throws TimiException {
        checkAccessPermission(path.getAbsolutePath());
    }

    /**
     * 基础过滤
     *
     * @param serverFiles 文件列表
     * @return 过滤后的文件列表
     */
    List<ServerFile> doFilter(List<ServerFile> serverFiles) throws TimiException;

    /**
     * 列出文件
     *
     * @param path 路径
     * @return 文件列表
     */
    List<ServerFile> list(String path);

    /**
     * 判断文件是否存在
     *
     * @param path 文件路径
     * @return true 存在
     */
    boolean isExist(String path);

    /**
     * 搜索本地文件
     *
     * @param path    搜索目录
     * @param keyword 搜索关键词
     * @return 文件列表
     */
    List<ServerFile> search(String path, String keyword);

    /**
     * 创建目录
     *
     * @param path    路径
     * @param dirname 创建目录名
     * @return 创建的目录
     */
    File mkdir(String path, String dirname);

    /**
     * 文件重命名
     *
     * @param from 文件路径
     * @param to   新文件路径
     * @return true 重命名成功
     */
    boolean rename(String from, String to);

    /**
     * 获取文件输入流
     *
     * @param path 文件路径
     * @return 输入流
     */
    InputStream getInputStream(String path);

    /**
     * 上传文件
     *
     * @param transferFile 文件传输对象
     */
    void upload(TransferFile transferFile);

    /**
     * 文件写入
     *
     * @param file        目标文件
     * @param inputStream 输入流
     */
    void toFile(File file, InputStream inputStream);

    /**
     * 删除文件
     *
     * @param paths 文件路径
     */
    void destroy(String... paths);
}
