/*
 * Exposes HTTP endpoints for stored attachments and temporary uploads, handing lookups, counts and
 * paging to AttachmentService and uploads to TempFileService. The file-serving endpoints write
 * straight to the current servlet response rather than returning a value. They run through a fixed
 * chain: readById or read loads the attachment, a Content-Disposition header is added when the
 * request path is a download path, responseThumb picks a thumbnail or the original, and response
 * sets the content type and streams the body. A missing attachment ends with status 404 at
 * whichever step first sees it, and any failure while streaming ends with status 500.
 */
package com.quameria.api.modules.common.controller;

import com.quameria.api.modules.common.entity.Attachment;
import com.quameria.api.modules.common.service.AttachmentService;
import com.quameria.api.modules.common.service.TempFileService;
import com.quameria.api.modules.common.vo.attach.TempFileResp;
import com.quameria.java.TimiJava;
import com.quameria.network.Network;
import com.quameria.spring.TimiSpring;
import com.quameria.spring.annotation.AOPLog;
import com.quameria.spring.annotation.IgnoreGlobalReturn;
import com.quameria.spring.annotation.RequestRateLimit;
import com.quameria.spring.bean.Page;
import com.quameria.spring.bean.PageResult;

import jakarta.servlet.http.HttpServletResponse;

import java.io.UnsupportedEncodingException;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@Slf4j
@RestController
@RequestMapping("/attach")
@RequiredArgsConstructor
public class AttachmentController {

    /**
     * Used only by the temporary upload endpoint; every other endpoint goes through the attachment
     * service.
     */
    private final TempFileService tempFileService;
    private final AttachmentService service;

    /**
     * 根据 ID 获取详情数据
     *
     * @param id ID
     * @return Attachment
     */
    @RequestRateLimit
    @PostMapping("/detail")
    public Attachment detail(@RequestParam String id) {
        // The id arrives as a request parameter on a POST, not as a path variable.
        return service.get(id);
    }

    /**
     * 创建
     *
     * @param attachment 附件数据
     * @return Attachment
     */
    @AOPLog
    @RequestRateLimit
    @PostMapping(value = "/create", consumes = "multipart/form-data")
    public Attachment create(Attachment attachment) {
        // The same instance is sent to the service and then returned, so any fields the service
        // sets on it, such as a generated id, appear in the response.
        service.create(attachment);
        return attachment;
    }

    /**
     * 更新
     *
     * @param attachment 附件数据
     */
    @AOPLog
    @RequestRateLimit
    @PostMapping(value = "/update", consumes = "multipart/form-data")
    public void update(Attachment attachment) {
        // The attachment is bound from multipart form fields rather than a JSON body, because
        // there is no @RequestBody.
        service.update(attachment);
    }

    /**
     * 删除
     *
     * @param id ID
     */
    @AOPLog
    @RequestRateLimit
    @PostMapping("/delete")
    public void delete(@RequestParam String id) {
        service.delete(id);
    }

    /**
     * 获取单个业务对象的第一个附件
     *
     * @param bizType 业务类型
     * @param bizId   业务对象 ID
     * @return 首个附件对象
     */
    @RequestRateLimit
    @GetMapping("/detail/byBiz")
    public Attachment detailByBiz(@RequestParam Attachment.BizType bizType, @RequestParam String bizId) {
        return service.getByBizId(bizType, bizId);
    }

    /**
     * 获取单个业务对象指定类型附件
     *
     * @param bizType    业务类型
     * @param bizId      业务对象 ID
     * @param attachType 附件类型
     * @return 匹配附件对象
     */
    @RequestRateLimit
    @GetMapping("/detail/byAttachType")
    public Attachment detailByAttachType(@RequestParam Attachment.BizType bizType, @RequestParam String bizId, @RequestParam String attachType) {
        return service.getByAttachType(bizType, bizId, attachType);
    }

    /**
     * 获取单个业务对象附件列表
     *
     * @param bizType        业务类型
     * @param bizId          业务对象 ID
     * @param attachTypeList 允许附件类型列表
     * @return 附件对象列表
     */
    @RequestRateLimit
    @GetMapping("/list/biz")
    public List<Attachment> listByBiz(@RequestParam Attachment.BizType bizType, @RequestParam String bizId, @RequestParam(required = false) List<String> attachTypeList) {
        // An absent attachTypeList becomes an empty list, so the service always receives an array,
        // for example String[0] rather than null.
        List<String> types = TimiJava.defaultIfNull(attachTypeList, List.of());
        return service.listByBizId(bizType, bizId, types.toArray(String[]::new));
    }

    /**
     * 统计单个业务对象附件数量
     *
     * @param bizType        业务类型
     * @param bizId          业务对象 ID
     * @param attachTypeList 允许附件类型列表
     * @return 附件数量
     */
    @RequestRateLimit
    @GetMapping("/count/biz")
    public long countByBiz(@RequestParam Attachment.BizType bizType, @RequestParam String bizId, @RequestParam(required = false) List<String> attachTypeList) {
        // Same null-to-empty conversion as listByBiz, so the count uses the same type filter as
        // the list.
        List<String> types = TimiJava.defaultIfNull(attachTypeList, List.of());
        return service.countByBizId(bizType, bizId, types.toArray(String[]::new));
    }

    /**
     * 分页获取单个业务对象附件列表
     *
     * @param bizType        业务类型
     * @param bizId          业务对象 ID
     * @param attachTypeList 允许附件类型列表
     * @param page           分页参数
     * @return 分页后的附件对象列表
     */
    @RequestRateLimit
    @PostMapping("/page/biz")
    public PageResult<Attachment> pageByBiz(@RequestParam Attachment.BizType bizType, @RequestParam String bizId, @RequestParam(required = false) List<String> attachTypeList, @RequestBody Page<Attachment> page) {
        // The list is passed as given, so the service receives null when attachTypeList is
        // omitted; it does not get the array conversion used by listByBiz and countByBiz.
        return service.pageByBizId(bizType, bizId, attachTypeList, page);
    }

    /**
     * 根据附件 ID 读取或下载文件
     *
     * @param id          附件 ID
     * @param thumbWidth  缩略图宽度
     * @param thumbHeight 缩略图高度
     * @throws UnsupportedEncodingException 下载文件名编码异常
     */
    @AOPLog
    @IgnoreGlobalReturn
    @GetMapping({"/read/{id}", "/download/{id}"})
    public void readById(@PathVariable String id,
                         @RequestParam(required = false) Integer thumbWidth,
                         @RequestParam(required = false) Integer thumbHeight) throws UnsupportedEncodingException {
        // One handler serves both /read/{id} and /download/{id}; responseAttachment checks the
        // request path to tell them apart.
        HttpServletResponse resp = TimiSpring.getResponse();
        Attachment attach = service.get(id);
        // An unknown id ends here with 404 and no body.
        if (attach == null) {
            resp.setStatus(404);
            return;
        }
        responseAttachment(attach, thumbWidth, thumbHeight);
    }

    /**
     * 上传
     *
     * @param files 文件
     * @param ttl   过期时间（毫秒）
     */
    @AOPLog
    @PostMapping("/temp/upload")
    public List<TempFileResp> upload(@RequestParam("file") List<MultipartFile> files, @RequestParam(value = "ttl", required = false) Long ttl) {
        // When the ttl parameter is omitted, ttl is null and is handed to the service that way.
        return tempFileService.create(files, ttl);
    }

    /**
     * 读取或下载附件
     *
     * @param id 附件 ID
     * @throws UnsupportedEncodingException 下载文件名编码异常
     */
    @AOPLog
    @RequestRateLimit
    @IgnoreGlobalReturn
    @GetMapping({"/temp/read", "/temp/download"})
    public void read(@RequestParam String id) throws UnsupportedEncodingException {
        HttpServletResponse resp = TimiSpring.getResponse();
        Attachment attach = service.get(id);
        // getRequestURI excludes the query string, so /attach/temp/download?id=x ends with
        // "/download" and gets the download header, while /attach/temp/read?id=x does not.
        if (attach != null && TimiSpring.getRequest().getRequestURI().endsWith("/download")) {
            resp.setHeader("Content-Disposition", Network.getFileDownloadHeader(attach.getName()));
        }
        // A null attachment is passed on, and response answers it with 404.
        response(attach);
    }

    /**
     * 输出附件
     *
     * @param attach      附件
     * @param thumbWidth  缩略图宽度
     * @param thumbHeight 缩略图高度
     * @throws UnsupportedEncodingException 下载文件名编码异常
     */
    private void responseAttachment(Attachment attach, Integer thumbWidth, Integer thumbHeight) throws UnsupportedEncodingException {
        HttpServletResponse resp = TimiSpring.getResponse();
        // The path form here is /download/{id}, so the check looks for "/download/" inside the
        // path; for example /attach/download/abc matches and /attach/read/abc does not.
        if (attach != null && TimiSpring.getRequest().getRequestURI().contains("/download/")) {
            // With no name there is no file name for the header, so the body is still sent but
            // without Content-Disposition.
            if (attach.getName() != null) resp.setHeader("Content-Disposition", Network.getFileDownloadHeader(attach.getName()));
        }
        responseThumb(attach, thumbWidth, thumbHeight);
    }

    protected void responseThumb(Attachment attachment, Integer thumbWidth, Integer thumbHeight) {
        HttpServletResponse resp = TimiSpring.getResponse();
        if (TimiJava.isEmpty(attachment)) {
            resp.setStatus(404);
            return;
        }
        // With no thumbnail size, the original file is served and the service is never asked for a
        // thumbnail.
        if (thumbWidth == null && thumbHeight == null) {
            response(attachment);
            return;
        }
        // One dimension may be null; for example thumbWidth 200 with no height calls
        // fetchThumb(attachment, 200, null).
        Attachment thumb = service.fetchThumb(attachment, thumbWidth, thumbHeight);
        // When the service returns no thumbnail, the original attachment is served instead.
        response(TimiJava.defaultIfNull(thumb, attachment));
    }

    /**
     * 输出附件
     *
     * @param attachment 附件
     */
    protected void response(Attachment attachment) {
        HttpServletResponse resp = TimiSpring.getResponse();
        try {
            if (TimiJava.isEmpty(attachment)) {
                resp.setStatus(404);
                return;
            }
            // The MIME type is set before doResponse writes the body, because a servlet response's
            // headers cannot change once the body is committed.
            resp.setContentType(attachment.getMimeType());
            attachment.doResponse();
        } catch (Exception e) {
            log.error("response attachment error", e);
            resp.setStatus(500);
        }
    }
}
