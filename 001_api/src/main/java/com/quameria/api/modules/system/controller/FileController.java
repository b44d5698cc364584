/*
 * Serves the file manager under /system/file: it browses, reads, previews and downloads files,
 * creates and renames entries, and queues archive, copy and move work as async tasks whose UUID it
 * returns. Wildcard GET routes take the target path from the servlet path by cutting off their own
 * route prefix. read and download then put basePath in front, while object, exist, list and
 * preview use the remainder as it is. object, read, preview, download and the archive, copy and
 * move handlers check access through FileService before acting, and exist asks canAccess instead.
 * Long-running operations are built as task objects and registered with AsyncTaskService.
 */
package com.quameria.api.modules.system.controller;

import com.quameria.api.modules.common.service.SettingService;
import com.quameria.api.modules.common.service.TagService;
import com.quameria.api.modules.system.bean.ServerFile;
import com.quameria.api.modules.system.bean.TransferFile;
import com.quameria.api.modules.system.service.AsyncTaskService;
import com.quameria.api.modules.system.service.FileService;
import com.quameria.api.modules.system.task.async.FileCopyAsyncTask;
import com.quameria.api.modules.system.task.async.FileMoveAsyncTask;
import com.quameria.api.modules.system.task.async.FileTarAsyncTask;
import com.quameria.api.modules.system.task.async.FileUnTarAsyncTask;
import com.quameria.api.modules.system.task.async.FileUnZipAsyncTask;
import com.quameria.api.modules.system.task.async.FileZipAsyncTask;
import com.quameria.api.modules.system.util.ResourceHandler;
import com.quameria.api.modules.system.vo.ListFileToRequest;
import com.quameria.io.IO;
import com.quameria.java.TimiJava;
import com.quameria.java.bean.timi.TimiCode;
import com.quameria.java.bean.timi.TimiException;
import com.quameria.network.Network;
import com.quameria.spring.TimiSpring;
import com.quameria.spring.annotation.AOPLog;
import com.quameria.spring.annotation.IgnoreGlobalReturn;
import com.quameria.spring.annotation.RequestRateLimit;
import com.quameria.spring.bean.RequestRange;
import com.quameria.utils.OS;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import net.coobird.thumbnailator.Thumbnails;

import org.apache.tika.Tika;
import org.jcodec.api.FrameGrab;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.AWTUtil;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import static com.quameria.java.TimiJava.isEmpty;
import static com.quameria.java.TimiJava.isNotEmpty;

/**
 * 文件系统
 */
@Slf4j
@RestController
@RequiredArgsConstructor
@RequestMapping("/system/file")
public class FileController implements TimiJava, OS.FileSystem {

    private final TagService tagService;
    private final FileService service;
    private final SettingService settingService;
    private final AsyncTaskService asyncTaskService;
    /**
     * Streams file contents for read, using the request attributes that read sets before calling
     * it.
     */
    private final ResourceHandler resourceHandler;

    /** 文件管理根目录，与 FileService 相同 */
    @Value("${system.file.base-path:data/file}")
    private String basePath;

    /**
     * 文件对象
     */
    @AOPLog
    @RequestRateLimit
    @GetMapping("/object/**")
    public ServerFile object(HttpServletRequest req, HttpServletResponse resp) {
        String path = req.getServletPath().substring("/system/file/object".length());
        if (isEmpty(path)) throw new TimiException(TimiCode.ARG_MISS, "TODO 缺少参数：object");
        // The path is used without basePath, and access is checked on its absolute form before the
        // ServerFile is returned.
        ServerFile file = new ServerFile(new File(path));
        service.checkAccessPermission(file.getAbsolutePath());
        return file;
    }

    /**
     * 搜索文件列表
     *
     * @param params Map
     *               <ul>
     *               <li>path 搜索路径</li>
     *               <li>keyword 关键词</li>
     *               </ul>
     * @return 列表
     */
    @AOPLog
    @RequestRateLimit
    @PostMapping("/search")
    public List<ServerFile> search(@RequestBody Map<String, String> params) {
        if (isEmpty(params.get("path"))) throw new TimiException(TimiCode.ARG_MISS, "缺少参数：path");
        if (isEmpty(params.get("keyword"))) throw new TimiException(TimiCode.ARG_MISS, "缺少参数：keyword");
        // Both parameters must be non-empty; search results go through doFilter before returning,
        // as list results do.
        return service.doFilter(service.search(params.get("path"), params.get("keyword")));
    }

    /**
     * 文件是否存在
     */
    @AOPLog
    @RequestRateLimit
    @GetMapping("/exist/**")
    public boolean exist(HttpServletRequest req, HttpServletResponse resp) {
        String path = req.getServletPath().substring("/system/file/exist".length());
        if (isEmpty(path)) throw new TimiException(TimiCode.ARG_MISS, "缺少参数：path");

        // The && stops at canAccess, so an inaccessible path reports false instead of throwing,
        // and its existence is never probed.
        return service.canAccess(path) && service.isExist(path);
    }

    /**
     * 读取文件，使用资源 handler 处理
     */
    @AOPLog
    @IgnoreGlobalReturn
    @GetMapping("/read/**")
    public void read(HttpServletRequest req, HttpServletResponse resp) {
        try {
            String path = req.getServletPath().substring("/system/file/read".length());

            if (isEmpty(path)) {
                resp.setStatus(404);
                return;
            }
            // Worked example: /system/file/read/docs/a.txt leaves /docs/a.txt, and with the
            // default basePath this becomes data/file/docs/a.txt; the kept leading slash supplies
            // the separator.
            path = basePath + path;
            // Access is checked on the prefixed path before the existence test, so the check runs
            // even for files that do not exist.
            service.checkAccessPermission(path);
            Path filePath = Paths.get(path);
            if (!Files.exists(filePath)) {
                log.warn("read a not exist file: {}", path);
                resp.setStatus(404);
                return;
            }

            // Length and content type are set before ResourceHandler writes the body; Tika guesses
            // the type from the file, and an empty result leaves the type unset.
            resp.setContentLengthLong(Files.size(filePath));
            String mimeType = new Tika().detect(filePath);
            if (isNotEmpty(mimeType)) resp.setContentType(mimeType);

            // The handler receives this same request, so both attributes must be set before
            // handleRequest: the first marks a filesystem source, and the second carries that
            // Path.
            req.setAttribute("RESOURCE_HANDLER_TYPE", ResourceHandler.Type.FILE);
            req.setAttribute("RESOURCE_HANDLER", filePath);
            resourceHandler.handleRequest(req, resp);
        } catch (TimiException e) {
            throw e;
        } catch (Exception e) {
            log.error("read error", e);
            resp.setStatus(500);
        }
    }

    /**
     * 列出目录下文件列表
     *
     * @return 列表
     */
    @GetMapping("/list/**")
    public List<ServerFile> list(HttpServletRequest req) {
        // The remainder after the prefix, which is empty for the bare route, goes to service.list
        // unchanged, and the result then goes through doFilter.
        return service.doFilter(service.list(req.getServletPath().substring("/system/file/list".length())));
    }

    /**
     * 预览缩略图。不存在返回404
     */
    @AOPLog
    @IgnoreGlobalReturn
    @GetMapping("/preview/**")
    public void preview(HttpServletRequest req, HttpServletResponse resp) {
        resp.setCharacterEncoding(StandardCharsets.UTF_8.toString());
        try {
            String path = req.getServletPath().substring("/system/file/preview".length());
            if (isEmpty(path)) {
                resp.setStatus(404);
                return;
            }
            // Unlike read and download, the path is not joined to basePath; existence is tested
            // before access, so a missing file gets 404 without the permission check running.
            File file = new File(path);
            if (!file.exists()) {
                log.warn("preview a not exist file: {}", path);
                resp.setStatus(404);
                return;
            }
            service.checkAccessPermission(file.getAbsolutePath());
            String mimeType = new Tika().detect(file);
            // Only PNG, BMP and JPEG images and MP4 or QuickTime video get a preview; any other
            // detected type ends with status 400.
            switch (mimeType) {
                case "image/png", "image/bmp", "image/jpeg" -> {
                    if (isNotEmpty(mimeType)) resp.setContentType(mimeType);
                    // size(256, 256) fits the image inside a 256-pixel box and keeps its aspect
                    // ratio, so a 1024x512 PNG comes out at 256x128 and is written straight to the
                    // response.
                    Thumbnails.of(file)
                              .size(256, 256)
                              .toOutputStream(resp.getOutputStream());
                }
                case "video/mp4", "video/quicktime" -> {
                    // 视频封面
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // The frame two seconds in is grabbed, encoded as PNG into memory, then reread
                    // as a stream for the same 256-pixel thumbnailing.
                    Picture picture = FrameGrab.getFrameAtSec(file, 2D);
                    BufferedImage bi = AWTUtil.toBufferedImage(picture); // 截取第 2 秒画面
                    ImageIO.write(bi, "png", baos);
                    Thumbnails.of(IO.toInputStream(baos))
                              .size(256, 256)
                              .toOutputStream(resp.getOutputStream());
                }
                default -> resp.setStatus(400);
            }
        } catch (Exception e) {
            // Any exception from the checks, the detection or the encoding ends as status 500,
            // with nothing logged.
            resp.setStatus(500);
        }
    }

    /**
     * 新建目录
     *
     * @param params Map
     *               <ul>
     *               <li>path 路径</li>
     *               <li>name 新建文件夹名</li>
     *               </ul>
     * @return 绝对路径
     */
    @AOPLog
    @RequestRateLimit
    @PostMapping("/mkdir")
    public String mkdir(@RequestBody Map<String, String> params) {
        if (isEmpty(params.get("path"))) throw new TimiException(TimiCode.ARG_MISS, "缺少参数：path");
        if (isEmpty(params.get("name"))) throw new TimiException(TimiCode.ARG_MISS, "缺少参数：name");
        // Returns the absolute path of the directory that service.mkdir reports.
        return service.mkdir(params.get("path"), params.get("name")).getAbsolutePath();
    }

    /**
     * 文件重命名
     *
     * @param params Map
     *               <ul>
     *               <li>from 原文件路径</li>
     *               <li>to 新文件路径</li>
     *               </ul>
     */
    @AOPLog
    @RequestRateLimit
    @PostMapping("/rename")
    public boolean rename(@RequestBody Map<String, String> params) {
        if (isEmpty(params.get("from"))) throw new TimiException(TimiCode.ARG_MISS, "缺少参数：from");
        if (isEmpty(params.get("to"))) throw new TimiException(TimiCode.ARG_MISS, "缺少参数：to");
        // Both paths go to the service as given, and the boolean result is whatever service.rename
        // returns.
        return service.rename(params.get("from"), params.get("to"));
    }

    /**
     * 压缩文件
     *
     * @param listFileToRequest ListFileToRequest
     *                          <ul>
     *                          <li>list 文件列表</li>
     *                          <li>to 目标文件路径</li>
     *                          </ul>
     * @return 异步任务 UUID
     */
    @AOPLog
    @RequestRateLimit
    @PostMapping("/zip")
    public String zip(@RequestBody ListFileToRequest listFileToRequest) {
        // Both the list and the target must be present before any access check runs or any task is
        // created.
        if (isEmpty(listFileToRequest.getList())) throw new TimiException(TimiCode.ARG_MISS, "缺少参数：list[]");
        if (isEmpty(listFileToRequest.getTo())) throw new TimiException(TimiCode.ARG_MISS, "缺少参数：to");
        // Access to every source and to the target is checked here, before the task exists,
        // because the actual work runs later inside the task.
        checkAccessPermission(listFileToRequest);
        FileZipAsyncTask task = new FileZipAsyncTask(listFileToRequest.getList(), listFileToRequest.getTo());
        asyncTaskService.addAsyncTask(task);
        // The returned id is the one that the /system/task detail, start, pause and interrupt
        // endpoints take.
        return task.getId();
    }

    /**
     * 解压文件
     *
     * @param params Map
     *               <ul>
     *               <li>zipFile 源压缩文件</li>
     *               <li>to 目标解压路径</li>
     *               </ul>
     * @return 异步任务 UUID
     */
    @AOPLog
    @RequestRateLimit
    @PostMapping("/unzip")
    public String unzip(@RequestBody Map<String, String> params) {
        String zipFilePath = params.get("zipFile");
        if (isEmpty(zipFilePath)) throw new TimiException(TimiCode.ARG_MISS, "缺少参数：zipFile");
        File zipFile = new File(zipFilePath);
        // The archive must exist when the request arrives, and this is checked before to, so a
        // missing zip yields ARG_BAD even when to is also missing.
        if (!zipFile.exists()) throw new TimiException(TimiCode.ARG_BAD, "文件不存在：" + zipFilePath);
        if (isEmpty(params.get("to"))) throw new TimiException(TimiCode.ARG_MISS, "缺少参数：to");
        service.checkAccessPermission(zipFile.getAbsolutePath());
        // Source and target are both checked on their absolute paths before the unzip task is
        // built.
        service.checkAccessPermission(new File(params.get("to")).getAbsolutePath());
        FileUnZipAsyncTask task = new FileUnZipAsyncTask(zipFile, params.get("to"));
        asyncTaskService.addAsyncTask(task);
        return task.getId();
    }

    /**
     * 打包归档文件
     *
     * @param listFileToRequest ListFileToRequest
     *                          <ul>
     *                          <li>list 文件列表</li>
     *                          <li>to 目标文件路径</li>
     *                          </ul>
     * @return 异步任务 UUID
     */
    @AOPLog
    @RequestRateLimit
    @PostMapping("/tar")
    public String tar(@RequestBody ListFileToRequest listFileToRequest) {
        // tar, cut and copy go through the helper without the emptiness checks that zip performs,
        // so a null list or target skips the helper's checks and reaches the task constructor as
        // is.
        checkAccessPermission(listFileToRequest);
        FileTarAsyncTask task = new FileTarAsyncTask(listFileToRequest.getList(), listFileToRequest.getTo());
        asyncTaskService.addAsyncTask(task);
        return task.getId();
    }

    /**
     * 解包归档文件
     *
     * @param params Map
     *               <ul>
     *               <li>tarFile 源归档文件</li>
     *               <li>to 目标解包路径</li>
     *               </ul>
     * @return 异步任务 UUID
     */
    @AOPLog
    @RequestRateLimit
    @PostMapping("/untar")
    public String untar(@RequestBody Map<String, String> params) {
        String tarFilePath = params.get("tarFile");
        if (isEmpty(tarFilePath)) throw new TimiException(TimiCode.ARG_MISS, "缺少参数：tarFile");
        File tarFile = new File(tarFilePath);
        // Validation follows the same order as unzip: the archive must exist first, then to must
        // be given, then access to both is checked.
        if (!tarFile.exists()) throw new TimiException(TimiCode.ARG_BAD, "文件不存在：" + tarFilePath);
        if (isEmpty(params.get("to"))) throw new TimiException(TimiCode.ARG_MISS, "缺少参数：to");
        service.checkAccessPermission(tarFile.getAbsolutePath());
        service.checkAccessPermission(new File(params.get("to")).getAbsolutePath());
        FileUnTarAsyncTask task = new FileUnTarAsyncTask(tarFile, params.get("to"));
        asyncTaskService.addAsyncTask(task);
        return task.getId();
    }


    /**
     * 剪切操作
     *
     * @param listFileToRequest ListFileToRequest
     *                          <ul>
     *                          <li>list 文件列表</li>
     *                          <li>to 接收剪切文件文件夹</li>
     *                          </ul>
     * @return 异步任务 UUID
     */
    @AOPLog
    @RequestRateLimit
    @PostMapping("/cut")
    public String cut(@RequestBody ListFileToRequest listFileToRequest) {
        checkAccessPermission(listFileToRequest);
        FileMoveAsyncTask task = new FileMoveAsyncTask(listFileToRequest.getList(), listFileToRequest.getTo());
        asyncTaskService.addAsyncTask(task);
        return task.getId();
    }

    /**
     * 复制操作
     *
     * @param listFileToRequest ListFileToRequest
     *                          <ul>
     *                          <li>list 文件列表</li>
     *                          <li>to 接收复制文件文件夹</li>
     *                          </ul>
     * @return 异步任务 UUID
     */
    @AOPLog
    @RequestRateLimit
    @PostMapping("/copy")
    public String copy(@RequestBody ListFileToRequest listFileToRequest) {
        checkAccessPermission(listFileToRequest);
        FileCopyAsyncTask task = new FileCopyAsyncTask(listFileToRequest.getList(), listFileToRequest.getTo());
        asyncTaskService.addAsyncTask(task);
        return task.getId();
    }

    /**
     * Each list item becomes a path through String.valueOf, so a null item turns into the literal
     * path null; every path is checked in absolute form, and a null list or target is skipped.
     */
    private void checkAccessPermission(ListFileToRequest request) {
        if (request.getList() != null) {
            for (Object item : request.getList()) {
                service.checkAccessPermission(new File(String.valueOf(item)).getAbsolutePath());
            }
        }
        if (request.getTo() != null) {
            service.checkAccessPermission(new File(String.valueOf(request.getTo())).getAbsolutePath());
        }
    }

    /**
     * 单一文件上传
     */
    @AOPLog
    @RequestRateLimit
    @PostMapping("/upload")
    public void upload(TransferFile transferFile) {
        // TransferFile has no @RequestBody, so Spring binds it from the request's form or
        // multipart fields.
        service.upload(transferFile);
    }

    /**
     * 下载文件。不指定范围默认整个文件
     */
    @AOPLog
    @RequestRateLimit
    @IgnoreGlobalReturn
    @RequestMapping("/download/**")
    public void download(HttpServletResponse resp) {
        try {
            // the decoded servlet path, as read/list/exist take it (the raw URI keeps %20 and the like)
            String path = TimiSpring.getRequest().getServletPath().substring("/system/file/download".length());
            // For /system/file/download/docs/a.txt this becomes data/file/docs/a.txt under the
            // default basePath, the same mapping that read uses.
            path = basePath + path;

            File file = new File(path);
            service.checkAccessPermission(file.getAbsolutePath()); // 错误返回自动异常处理

            // 设置文件类型
            String mimeType = new Tika().detect(file);
            // These headers are set before the range is examined, so they are in place for both
            // the full and the partial reply.
            resp.setContentType(mimeType);
            resp.setHeader("Content-Disposition", Network.getFileDownloadHeader(file.getName()));
            // Accept-Ranges tells clients they may ask for byte ranges.
            resp.setHeader("Accept-Ranges", "bytes");
            // 处理下载范围
            RequestRange range = TimiSpring.getRequestRange(file.length());
            // A null range means the whole file is sent, but if the response is already committed
            // at that point it can no longer be changed, so the method returns without writing.
            if (range == null && resp.isCommitted()) {
                return;
            }
            if (range == null) { // 整个文件发送
                resp.setContentLengthLong(file.length());
                resp.setStatus(200);
                IO.toOutputStream(resp.getOutputStream(), file);
            } else { // 指定范围发送
                resp.setStatus(206);
                // For the range 0-99 of a 1000-byte file the header reads bytes 0-99/1000 with
                // status 206, and Content-Length is taken from the range's own length.
                resp.setHeader("Content-Range", "bytes %s-%s/%s".formatted(range.getStart(),
                                                                           range.getEnd(),
                                                                           file.length()));
                resp.setContentLengthLong(range.getLength());
                // The file is opened read-only and closed in finally, so it is released even when
                // the copy fails partway.
                RandomAccessFile raf = new RandomAccessFile(file, "r");
                try {
                    raf.seek(range.getStart());
                    IO.toOutputStream(resp.getOutputStream(), raf, range.getStart(), range.getLength());
                } finally {
                    if (raf != null) raf.close();
                }
            }
        } catch (Exception e) {
            // Any exception in the block is logged and answered with 500, though once bytes have
            // been flushed the status can no longer change.
            log.error("download error", e);
            resp.setStatus(500);
        }
    }

    /**
     * 销毁目录及目录下的文件
     */
    @AOPLog
    @RequestRateLimit
    @PostMapping("/destroy")
    public void destroy(@RequestBody String[] list) {
        // The array from the JSON body is passed to service.destroy unchanged.
        service.destroy(list);
    }
}
