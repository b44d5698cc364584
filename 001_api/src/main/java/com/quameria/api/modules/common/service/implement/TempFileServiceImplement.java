/*
 * Stores uploaded files as temporary attachments with an expiry time, and copies temporary
 * attachments into attachments of a given business type and id. Each operation builds an operation
 * log entry with the request IP, records the request as JSON, and sets the level plus a result or
 * exception by outcome. It writes the entry in finally, so success, rejection and failure are all
 * logged. create reads its limits from system settings and checks ttl and per-IP usage before it
 * writes any file. save copies only ids that resolve to temp-file attachments.
 */
package com.quameria.api.modules.common.service.implement;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.quameria.api.modules.common.entity.Attachment;
import com.quameria.api.modules.common.entity.Setting;
import com.quameria.api.modules.common.service.AttachmentService;
import com.quameria.api.modules.common.service.SettingService;
import com.quameria.api.modules.common.service.TempFileService;
import com.quameria.api.modules.common.vo.attach.TempFileResp;
import com.quameria.api.modules.common.vo.attach.TempFileSaveReq;
import com.quameria.api.modules.system.entity.Logger;
import com.quameria.api.modules.system.service.LoggerService;
import com.quameria.io.IOSize;
import com.quameria.java.TimiJava;
import com.quameria.java.bean.timi.TimiCode;
import com.quameria.java.bean.timi.TimiException;
import com.quameria.spring.TimiSpring;
import com.quameria.spring.bean.Page;
import com.quameria.utils.Time;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Slf4j
@Service
@RequiredArgsConstructor
public class TempFileServiceImplement implements TempFileService {

    /** 临时文件业务类型 */
    private static final Attachment.BizType BIZ_TYPE = Attachment.BizType.TEMP_FILE;

    /**
     * Serializes the log content and the log results.
     */
    private final ObjectMapper jackson;

    private final LoggerService loggerService;

    private final SettingService settingService;
    /**
     * Attachment store used to create the temp files and the copies, and to sum past usage per IP.
     */
    private final AttachmentService service;

    @Override
    public List<TempFileResp> create(List<MultipartFile> files,  Long ttl) throws TimiException {
        Logger logger = new Logger();
        logger.setModule(Logger.Module.COMMON);
        logger.setOperation("TEMP_FILE_STORE");
        logger.setIp(TimiSpring.getRequestIP());

        try {
            // 操作日志
            logger.setContent(jackson.writeValueAsString(
                logRequestArgs(files, ttl)));

            // 配置
            Setting ttlMin = settingService.getSystem(Setting.Module.TempFile.TTL_MIN);
            // All four time settings and the size limit are read from system settings on every
            // call.
            Setting ttlMax = settingService.getSystem(Setting.Module.TempFile.TTL_MAX);
            Setting ttlDefault = settingService.getSystem(Setting.Module.TempFile.TTL_DEFAULT);
            Setting residueTime = settingService.getSystem(Setting.Module.TempFile.RESIDUE_TTL);
            String limitStr = settingService.getSystem(Setting.Module.TempFile.LIMIT_SIZE_OF_IP).asString();
            // The parsed limit is compared below with the summed sizes of the IP's existing and
            // new attachments.
            long limit = IOSize.parse(limitStr);

            // A null ttl takes the configured default before validation.
            ttl = TimiJava.defaultIfNull(ttl, ttlDefault.asTime());
            // The lower bound is exclusive and the upper bound inclusive. A ttl equal to the
            // minimum is rejected, and a ttl equal to the maximum is accepted.
            TimiException.requiredTrue(ttlMin.asTime() < ttl && ttl <= ttlMax.asTime(), String.format("ttl must be between %s and %s", ttlMin.asString(), ttlMax.asString()));

            long newFileSize = files.stream().mapToLong(MultipartFile::getSize).sum();

            // 当前 IP 已使用量限制
            Page<Attachment> page = new Page<>();
            // Page index 0 with size Long.MAX_VALUE fetches every matching attachment in one page,
            // so the sum covers all usage for this IP.
            page.setIndex(0);
            page.setSize(Long.MAX_VALUE);
            Attachment example = new Attachment();
            // Only attachments whose uploaderIp equals the current request IP count toward the
            // limit.
            example.setUploaderIp(TimiSpring.getRequestIP());
            page.setEqualsExample(example);
            long currentUsage = service.page(page).getList().stream().mapToLong(Attachment::getSize).sum();
            // The check is strict. For example, usage 90 plus 10 new against a limit of 100 is
            // rejected.
            TimiException.requiredTrue(currentUsage + newFileSize < limit, "out of storage limit(%s)".formatted(limitStr));

            // 创建文件
            List<TempFileResp> result = new ArrayList<>();
            // All files in one call share one expiry. For example, now 1000, ttl 600 and residue
            // 300 give deletedAt 1600 and destroyAt 1900.
            long deletedAt = Time.now() + ttl;
            long destroyAt = deletedAt + residueTime.asTime();
            for (MultipartFile file : files) {
                Attachment attachment = new Attachment();
                attachment.setBizType(BIZ_TYPE);
                attachment.setName(file.getOriginalFilename());
                attachment.setDeletedAt(deletedAt);
                attachment.setDestroyAt(destroyAt);
                // An IOException here reaches the generic catch and is rethrown as a TimiException
                // with code ERROR.
                attachment.setInputStream(file.getInputStream());
                service.create(attachment);

                TempFileResp resp = new TempFileResp();
                // The response id is read from the attachment after service.create has handled it.
                resp.setId(attachment.getId());
                // The client gets deletedAt as its expiry, not the later destroyAt.
                resp.setExpireAt(deletedAt);
                result.add(resp);
            }
            logger.setLevel(Logger.Level.INFO);
            logger.setResult(jackson.writeValueAsString(result));
            return result;
        } catch (TimiException e) {
            logger.setLevel(Logger.Level.WARN);
            logger.setException(e.getMessage());
            throw e;
        } catch (Exception e) {
            logger.setLevel(Logger.Level.ERROR);
            logger.setException(TimiJava.serializeThrowable(e));

            log.error("store temp file error", e);
            throw new TimiException(TimiCode.ERROR, "store temp file error", e);
        } finally {
            // finally also runs when validation throws, so rejected uploads still leave a log
            // entry.
            loggerService.create(logger);
        }
    }

    @Override
    public void save(TempFileSaveReq request) {
        Logger logger = new Logger();
        logger.setModule(Logger.Module.COMMON);
        logger.setOperation("TEMP_FILE_SAVE");
        logger.setIp(TimiSpring.getRequestIP());

        try {
            logger.setContent(jackson.writeValueAsString(request));

            String[] tempFileIds = request.getTempFileIds();
            // A null or empty id array returns early, and finally still writes the log entry.
            if (TimiJava.isEmpty(tempFileIds)) {
                return; // 没有需要转正的临时文件
            }

            for (String tempFileId : tempFileIds) {
                Attachment tempFileAttach = service.get(tempFileId);
                // Ids that resolve to nothing, or to an attachment of another business type, are
                // skipped silently. The temp attachment itself is left as it is.
                if (tempFileAttach != null && tempFileAttach.getBizType() == BIZ_TYPE) {
                    // The copy sets no deletedAt or destroyAt, only name, business type, business
                    // id and content.
                    Attachment attachment = new Attachment();
                    attachment.setName(tempFileAttach.getName());
                    attachment.setBizType(request.getBizType());
                    attachment.setBizId(request.getBizId());
                    // The content is copied by reading a stream opened on the stored temp file.
                    attachment.setInputStream(tempFileAttach.openInputStream());
                    service.create(attachment);
                }
            }
            logger.setLevel(Logger.Level.INFO);
        } catch (TimiException e) {
            logger.setLevel(Logger.Level.WARN);
            logger.setException(e.getMessage());
            throw e;
        } catch (Exception e) {
            logger.setLevel(Logger.Level.ERROR);
            logger.setException(TimiJava.serializeThrowable(e));

            log.error("save temp file error", e);
            throw new TimiException(TimiCode.ERROR, "save temp file error", e);
        } finally {
            loggerService.create(logger);
        }
    }

    /**
     * Logs file metadata only, not content. name is the multipart field name, and originalFilename
     * is the client-side file name.
     */
    private ObjectNode logRequestArgs(List<MultipartFile> files, Long ttl) {
        ObjectNode result = jackson.createObjectNode();
        result.put("ttl", ttl);
        ArrayNode filesArr = jackson.createArrayNode();
        for (MultipartFile file : files) {
            ObjectNode fileObj = jackson.createObjectNode();
            fileObj.put("name", file.getName());
            fileObj.put("originalFilename", file.getOriginalFilename());
            fileObj.put("contentType", file.getContentType());
            fileObj.put("size", file.getSize());
            filesArr.add(fileObj);
        }
        result.set("files", filesArr);
        return result;
    }
}
