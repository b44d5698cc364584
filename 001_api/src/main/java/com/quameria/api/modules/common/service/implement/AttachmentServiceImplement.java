/*
 * Stores attachment file content in GridFS and keeps a record for each attachment through the
 * mapper. create and update store the incoming stream first, then readStoredFile reopens the
 * stored copy to fill in size, MD5, MIME type and image dimensions before the record is written.
 * If a step fails, the newly stored GridFS file is deleted and a TimiException is thrown, which
 * rolls back the transactional method. delete removes an attachment's thumbnails before the
 * attachment, and destroy removes GridFS content and marks the records destroyed. fetchThumb
 * reuses or generates a thumbnail through create, and updateByBizId reconciles a business object's
 * attachments with a requested list.
 */
package com.quameria.api.modules.common.service.implement;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.quameria.api.modules.common.bean.attachment.MediaAttach;
import com.quameria.api.modules.common.bean.attachment.Metadata;
import com.quameria.api.modules.common.entity.Attachment;
import com.quameria.api.modules.common.mapper.AttachmentMapper;
import com.quameria.api.modules.common.service.AttachmentService;
import com.quameria.api.util.JavaCV;
import com.quameria.io.IO;
import com.quameria.java.TimiJava;
import com.quameria.java.bean.CallbackArg;
import com.quameria.java.bean.timi.TimiCode;
import com.quameria.java.bean.timi.TimiException;
import com.quameria.java.ref.Ref;
import com.quameria.network.Network;
import com.quameria.spring.TimiSpring;
import com.quameria.spring.bean.Page;
import com.quameria.spring.bean.PageResult;
import com.quameria.spring.entity.UUIDEntity;
import com.quameria.spring.mapper.BaseMapper;
import com.quameria.spring.service.AbstractEntityService;
import com.quameria.utils.Time;
import com.mongodb.client.gridfs.GridFSBucket;
import com.mongodb.client.gridfs.model.GridFSFile;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import net.coobird.thumbnailator.Thumbnails;

import org.apache.tika.Tika;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.gridfs.GridFsTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.context.request.RequestContextHolder;

/**
 * Attachment service 实现
 *
 * @see Attachment
 */
@Service
@Slf4j
@AllArgsConstructor
public class AttachmentServiceImplement extends AbstractEntityService<Attachment, String> implements AttachmentService {

    /**
     * Record store for attachments; mapper() returns it, so the base-class update and delete used
     * below work through the same mapper.
     */
    private final AttachmentMapper mapper;
    private final ObjectMapper jackson;
    /**
     * gridFSBucket opens download streams by ObjectId, while gridFsTemplate stores files, looks
     * them up and deletes them by an _id query.
     */
    private final GridFSBucket gridFSBucket;
    private final GridFsTemplate gridFsTemplate;

    @Override
    protected BaseMapper<Attachment, String> mapper() {
        return mapper;
    }

    /**
     * 间接操作 MongoDB 文件
     */
    @Override
    @Transactional("timiServerTransactionManager")
    public void create(Attachment attachment) {
        // Both checks run before the try block, so they happen before anything is written to
        // GridFS and the catch below does not rewrap them.
        TimiException.required(attachment.getBizType(), "not found String");
        TimiException.required(attachment.getName(), "not found attachment.name");

        // Stays null until store returns, which tells the catch block whether a GridFS file exists
        // that must be deleted.
        String mongoId = null;
        try {
            // An uploaded file replaces any inputStream already set on the attachment.
            if (attachment.getFile() != null) {
                attachment.setInputStream(attachment.getFile().getInputStream());
            }
            // 检测输入流
            TimiException.required(attachment.getInputStream(), "not found attachment.inputStream");

            // 上传到 MongoDB
            mongoId = gridFsTemplate.store(attachment.getInputStream(), attachment.buildMongoName()).toString();
            // The stored file is looked up again because readStoredFile needs its length and
            // ObjectId, and store has already consumed the original stream.
            GridFSFile gridFSFile = gridFsTemplate.findOne(new Query(Criteria.where("_id").is(mongoId)));

            // 保存信息
            attachment.setMongoId(mongoId);
            // The metadata is read back from the stored copy, so it describes exactly the bytes
            // that were saved.
            readStoredFile(attachment, gridFSFile);
            // 计划任务（如镜像同步）中无请求
            attachment.setUploaderIp(RequestContextHolder.getRequestAttributes() == null ? null : TimiSpring.getRequestIP());
            attachment.setIsDestroyed(false);

            // 插入 MySQL
            mapper.insert(attachment);
        } catch (Exception e) {
            // This catch handles any failure, including a failed insert. It deletes the stored
            // file, and the unchecked TimiException lets the transactional method roll back.
            if (mongoId != null) { // MongoDB 的存储可以回滚
                gridFsTemplate.delete(Query.query(Criteria.where("_id").is(mongoId)));
            }
            log.error("create error", e);
            // Every failure in create, whatever its cause, is reported as ARG_BAD.
            throw new TimiException(TimiCode.ARG_BAD, "TODO read attachment input stream error");
        }
    }

    /**
     * Sets size, MD5 and MIME type from the stored GridFS file, and for an image that ImageIO can
     * read, its width and height. MD5, Tika and ImageIO each open their own download stream,
     * because reading consumes the stream.
     */
    private void readStoredFile(Attachment attachment, GridFSFile gridFSFile) throws IOException {
        attachment.setSize(gridFSFile.getLength());
        try (InputStream md5Stream = gridFSBucket.openDownloadStream(gridFSFile.getObjectId())) {
            attachment.setMd5(IO.md5(md5Stream));
        }
        try (InputStream typeStream = gridFSBucket.openDownloadStream(gridFSFile.getObjectId())) {
            attachment.setMimeType(new Tika().detect(typeStream));
        }

        // 图片元数据
        if (attachment.getMimeType().startsWith("image")) {
            BufferedImage image;
            try (InputStream imageStream = gridFSBucket.openDownloadStream(gridFSFile.getObjectId())) {
                image = ImageIO.read(imageStream);
            }
            // ImageIO.read returns null when no installed reader handles the format, and in that
            // case width and height are not set.
            if (image != null) {
                // Existing metadata keys are kept and only width and height are overwritten.
                var metadata = TimiJava.defaultIfNull(attachment.getMetadata(), jackson.createObjectNode());
                // For example, an 800×600 PNG ends up with width 800 and height 600 next to its
                // other metadata keys.
                metadata.put("width", image.getWidth());
                metadata.put("height", image.getHeight());
                attachment.setMetadata(metadata);
            }
        }
    }

    @Override
    @Transactional("timiServerTransactionManager")
    public void update(Attachment attachment) {
        // Stays null or empty until a new file is stored, which tells the catch block whether
        // there is new content to delete.
        String newMongoId = null;
        try {
            if (attachment.getFile() != null) {
                attachment.setInputStream(attachment.getFile().getInputStream());
            }
            // 未更换文件则执行更新元数据
            InputStream stream = attachment.getInputStream();
            // When there is no new stream, only the record fields are updated. The GridFS content
            // and thumbnails stay as they are.
            if (stream == null) {
                super.update(attachment);
                return;
            }
            // 获取旧文件
            var old = mapper.selectRaw(attachment.getId());

            // 添加新文件
            newMongoId = gridFsTemplate.store(stream, attachment.buildMongoName()).toString();
            GridFSFile gridFSFile = gridFsTemplate.findOne(new Query(Criteria.where("_id").is(newMongoId)));

            // 保存更新
            attachment.setMongoId(newMongoId);
            readStoredFile(attachment, gridFSFile);
            // The record is written before the old file is deleted. If the delete or the thumbnail
            // cleanup throws, the catch removes the new file and the exception rolls the record
            // update back.
            super.update(attachment);

            // 删除原文件
            gridFsTemplate.delete(Query.query(Criteria.where("_id").is(old.getMongoId())));
            // Thumbnails made from the old file are removed as well.
            deleteThumbs(attachment.getId());
        } catch (Exception e) {
            // The new file is removed only if it was stored. The old file is still referenced by
            // the rolled-back record.
            if (TimiJava.isNotEmpty(newMongoId)) { // MongoDB 的存储可以回滚
                gridFsTemplate.delete(Query.query(Criteria.where("_id").is(newMongoId)));
            }
            log.error("update error", e);
            throw new TimiException(TimiCode.ERROR, "TODO update file error");
        }
    }

    /**
     * Thumbnails are deleted first, each through the base delete, and then the source attachment
     * itself.
     */
    @Override
    @Transactional("timiServerTransactionManager")
    public void delete(String id) {
        // 删除伴随缩略图文件
        deleteThumbs(id);
        // 删除附件本身
        super.delete(id);
    }

    /**
     * Uses the base delete rather than this class's delete, so no thumbnail lookup is done for the
     * thumbnails themselves.
     */
    private void deleteThumbs(String sourceId) {
        mapper.selectThumbsBySourceId(sourceId).forEach(thumb -> super.delete(thumb.getId()));
    }

    @Override
    @Transactional("timiServerTransactionManager")
    public void destroy(String id) {
        // 清理 MongoDB 中持久化的文件
        CallbackArg<Attachment> doDestroy = attach -> {
            try {
                // 删除 MongoDB
                if (attach.getMongoId() != null) {
                    gridFsTemplate.delete(Query.query(Criteria.where("_id").is(attach.getMongoId())));
                }
                // 修改 Attachment
                if (!attach.isDeleted()) {
                    attach.setDeletedAt(Time.now());
                }
                attach.setIsDestroyed(true);
                attach.setDestroyAt(Time.now());
                mapper.update(attach);
                // 销毁相关记录
                var attachType = Ref.toType(MediaAttach.Type.class, attach.getAttachType());
                // A THUMB record also gets mapper.destroy after its fields have been updated.
                if (attachType == MediaAttach.Type.THUMB) {
                    mapper.destroy(attach.getId());
                }
            } catch (Exception e) {
                log.error("delete mongo file error, id={}", attach.getId(), e);
                throw new TimiException(TimiCode.ERROR, "TODO delete mongo file error");
            }
        };

        // 销毁缩略图
        mapper.selectThumbsBySourceId(id).forEach(doDestroy::handler);
        // 销毁原图
        doDestroy.handler(mapper.selectRaw(id));
    }

    /**
     * Copies the business fields and metadata but not size, MD5, MIME type or mongoId, because
     * create recomputes these from the new GridFS copy. deletedAt is not copied, while destroyAt
     * is.
     */
    @Override
    @Transactional("timiServerTransactionManager")
    public Attachment clone(String id) {
        TimiException.required(id, "not found id");
        Attachment source = mapper.selectRaw(id);
        TimiException.required(source, "not found attachment");
        TimiException.required(source.getMongoId(), "not found mongoId");

        Attachment target = new Attachment();
        target.setBizType(source.getBizType());
        target.setBizId(source.getBizId());
        target.setAttachType(source.getAttachType());
        target.setTitle(source.getTitle());
        target.setName(source.getName());
        // The metadata is deep-copied, so later changes to the clone's JSON tree do not affect the
        // source object.
        target.setMetadata(source.getMetadata() == null ? null : source.getMetadata().deepCopy());
        target.setDestroyAt(source.getDestroyAt());

        // The source content streams straight into create, which stores it as a new GridFS file.
        // try-with-resources closes the source stream after create returns.
        try (InputStream inputStream = getInputStreamByMongoId(source.getMongoId())) {
            target.setInputStream(inputStream);
            create(target);
            return target;
        } catch (IOException e) {
            // Reached only by an IOException, for example when closing the stream after create has
            // already stored the copy. In that case the new copy is deleted.
            if (target.getMongoId() != null) {
                gridFsTemplate.delete(Query.query(Criteria.where("_id").is(target.getMongoId())));
            }
            log.error("clone attachment error, id={}", id, e);
            throw new TimiException(TimiCode.ERROR, "clone attachment error", e);
        }
    }

    @Override
    @Transactional("timiServerTransactionManager")
    public Attachment fetchThumb(Attachment source, Integer requestWidth, Integer requestHeight) {
        // At least one dimension is required. A missing one is derived from the aspect ratio
        // below.
        TimiException.requiredTrue(requestWidth != null || requestHeight != null, "required width or height");

        String mimeType = source.getMimeType();
        // Only PNG, BMP and JPEG images and MP4 and QuickTime videos get thumbnails. Any other
        // MIME type, or a null one, returns null without an error.
        boolean isImage = mimeType != null && Set.of("image/png", "image/bmp", "image/jpeg").contains(mimeType);
        boolean isVideo = mimeType != null && Set.of("video/mp4", "video/quicktime").contains(mimeType);
        if (!isImage && !isVideo) {
            return null;
        }

        // 复用最近缩略图，减少重复生成
        var exists = mapper.selectThumb(source.getBizType(), source.getId(), requestWidth, requestHeight);
        if (exists != null) {
            return exists;
        }

        try {
            var thumbStream = new ByteArrayOutputStream();
            // Resizes whatever image stream it receives and writes the result into thumbStream,
            // which the thumbnail record is built from below.
            CallbackArg<InputStream> applyThumbSize = inputStream -> {
                try {
                    var builder = Thumbnails.of(inputStream);
                    // When both dimensions are given the exact size is forced, so a 1000×500 image
                    // requested at 200×200 is stretched. With only width 200 it becomes 200×100.
                    if (requestWidth != null && requestHeight != null) {
                        builder.size(requestWidth, requestHeight).keepAspectRatio(false).toOutputStream(thumbStream);
                    } else if (requestWidth != null) {
                        builder.width(requestWidth).keepAspectRatio(true).toOutputStream(thumbStream);
                    } else {
                        builder.height(requestHeight).keepAspectRatio(true).toOutputStream(thumbStream);
                    }
                } catch (IOException e) {
                    log.error("applyThumbSize error for fetchThumb", e);
                    // Rethrown as unchecked. The outer catch turns it into a TimiException.
                    throw new RuntimeException(e);
                }
            };
            if (isImage) {
                applyThumbSize.handler(source.openInputStream());
            } else {
                // 仅保留文件名部分，避免路径跳出临时目录
                String name = source.getName() == null ? null : new File(source.getName()).getName();
                File tempFile = IO.file("temp/%s_%s".formatted(UUID.randomUUID(), name));
                try {
                    IO.toFile(tempFile, source.openInputStream());
                    // TODO 缩略图抽取配置
                    ByteArrayOutputStream baos = JavaCV.captureThumbnail(IO.getInputStream(tempFile), 2.0); // 视频前 2 秒
                    // The captured video frame goes through the same resize step as an image.
                    applyThumbSize.handler(IO.toInputStream(baos));
                } finally {
                    // The temp video file is removed even when capturing the frame fails.
                    IO.destroy(tempFile);
                }
            }

            // 构建缩略图元数据
            var thumbMeta = new Metadata.ThumbImage();
            thumbMeta.setSourceId(source.getId());
            thumbMeta.setSourceMongoId(source.getMongoId());
            thumbMeta.setSourceMimeType(mimeType);
            thumbMeta.setRequestWidth(requestWidth);
            thumbMeta.setRequestHeight(requestHeight);

            // 保存缩略图（写入失败时抛异常，由当前事务回滚）
            var thumb = new Attachment();
            // The thumbnail's bizId holds the source attachment's id, and its metadata records the
            // source and the requested size.
            thumb.setName(Network.simpleURIFileName(source.getName()) + ".png");
            thumb.setBizType(source.getBizType());
            thumb.setBizId(source.getId());
            thumb.setAttachType(MediaAttach.Type.THUMB.toString());
            thumb.setMetadata(jackson.valueToTree(thumbMeta));
            thumb.setInputStream(new ByteArrayInputStream(thumbStream.toByteArray()));
            // 604800000 ms is 7 days. destroyAt comes 86400000 ms (1 day) later, so 8 days after
            // creation.
            var expireAt = Time.now() + 604800000L; // 一周
            thumb.setDeletedAt(expireAt);
            thumb.setDestroyAt(expireAt + 86400000L); // 再过一天
            // create stores the PNG bytes in GridFS, fills size, MD5, MIME type and dimensions,
            // and inserts the record.
            create(thumb);
            return thumb;
        } catch (Exception e) {
            // Any failure, including the wrapped IOException from resizing, is reported as this
            // single error code.
            log.error("create thumbnail error", e);
            throw new TimiException(TimiCode.ERROR, "exception.attachment.create.error");
        }
    }

    @Override
    public Attachment getByBizId(Attachment.BizType bizType, String bizId) {
        return mapper.selectByBizId(bizType, bizId);
    }

    @Override
    public Attachment getByAttachType(Attachment.BizType bizType, String bizId, String attachType) {
        return mapper.selectByAttachType(bizType, bizId, attachType);
    }

    @Override
    public Attachment getByMongoId(String mongoId) {
        return mapper.selectByMongoId(mongoId);
    }

    @Override
    public InputStream getInputStreamByMongoId(String mongoId) {
        // Finds the file by _id and opens a download stream for it. The caller owns that stream
        // and must close it.
        GridFSFile gridFSFile = gridFsTemplate.findOne(new Query(Criteria.where("_id").is(mongoId)));
        return gridFSBucket.openDownloadStream(gridFSFile.getObjectId());
    }

    @Override
    public byte[] readAllByMongoId(String mongoId) {
        try {
            return IO.toBytes(getInputStreamByMongoId(mongoId));
        } catch (IOException e) {
            // A read failure becomes a TimiException with code ERROR. The IOException is not
            // attached as the cause.
            throw new TimiException(TimiCode.ERROR, "read error");
        }
    }

    @Override
    public List<Attachment> listByBizId(Attachment.BizType bizType, String bizId, String... attachTypes) {
        // List.of rejects null elements, so a null bizId or a null entry in attachTypes throws
        // NullPointerException here.
        return mapper.selectAllByBizIdList(bizType, List.of(bizId), List.of(attachTypes));
    }

    @Override
    public Map<String, List<Attachment>> mapByBizIdList(Attachment.BizType bizType, Collection<String> bizIdList, String... attachTypes) {
        // Loads the attachments of all the given ids in one query, filters them in memory and
        // groups them by bizId. An id with no remaining attachments has no key in the map.
        return mapper.selectAllByBizIdList(bizType, bizIdList, List.of()).stream()
                .filter(attach -> !java.util.Arrays.asList(attachTypes).contains(attach.getAttachType()))
                .collect(Collectors.groupingBy(Attachment::getBizId));
    }

    @Override
    public long countByBizId(Attachment.BizType bizType, String bizId, String... attachTypes) {
        return mapper.countByBizId(bizType, bizId, List.of(attachTypes));
    }

    @Override
    public PageResult<Attachment> pageByBizId(Attachment.BizType bizType, String bizId, List<String> attachTypeList, Page<Attachment> page) throws TimiException {
        PageResult<Attachment> result = new PageResult<>();
        // The list and the total come from two separate queries with the same filters. The total
        // ignores paging.
        result.setList(mapper.selectPageByBizId(bizType, bizId, attachTypeList, page));
        result.setTotal(mapper.countByBizId(bizType, bizId, attachTypeList));
        return result;
    }

    @Override
    public List<Attachment> listNeedDestroy() {
        return mapper.selectNeedDestroy();
    }

    @Override
    @Transactional("timiServerTransactionManager")
    public void updateByBizId(Attachment.BizType bizType, String bizId, List<Attachment> list) {
        // A null list counts as empty, so every attachment currently held by this business object
        // gets deleted.
        list = TimiJava.defaultIfNull(list, new ArrayList<>());
        // 当前持有数据
        var dbList = mapper.selectAllByBizId(bizType, bizId);
        var dbIds = dbList.stream().map(UUIDEntity::getId).collect(Collectors.toSet());
        // Items without an id are left out of reqIds, so they can never protect an existing record
        // from deletion.
        var reqIds = list.stream().map(UUIDEntity::getId).filter(Objects::nonNull).collect(Collectors.toSet());

        // 请求中删除
        for (Attachment attach : dbList) {
            // Records missing from the request are removed first, together with their thumbnails,
            // through this class's delete.
            if (!reqIds.contains(attach.getId())) {
                delete(attach.getId());
            }
        }

        // 请求数据处理
        for (Attachment item : list) {
            // An id that is not among the current records also counts as new, so a tempFileId is
            // required for it.
            var isNew = item.getId() == null || !dbIds.contains(item.getId());
            var tempFileId = item.getTempFileId();

            // 新增
            if (isNew) {
                if (TimiJava.isEmpty(tempFileId)) {
                    throw new TimiException(TimiCode.ERROR, "exception.attachment.file.required");
                }
                // The temp upload record is reused as the attachment: it is moved to this business
                // object and its deletion marks are cleared, while its GridFS content stays the
                // same.
                var tempFile = mapper.selectRaw(tempFileId); // 可包含已删除临时文件
                tempFile.setBizType(bizType);
                tempFile.setBizId(bizId);
                tempFile.setAttachType(item.getAttachType());
                // 按需更新
                if (TimiJava.isNotEmpty(item.getName())) {
                    tempFile.setName(item.getName());
                }
                if (item.getMetadata() != null) {
                    tempFile.setMetadata(item.getMetadata());
                }
                // 清除删除标记
                tempFile.setDeletedAt(null);
                tempFile.setDestroyAt(null);
                mapper.update(tempFile);

                continue;
            }

            // 更新文件
            if (TimiJava.isNotEmpty(tempFileId)) {
                var current = mapper.selectRaw(item.getId());
                var tempFile = mapper.selectRaw(tempFileId); // 可包含已删除临时文件

                // 删除旧文件
                gridFsTemplate.delete(Query.query(Criteria.where("_id").is(current.getMongoId())));
                // Thumbnails made from the old file are removed as well.
                deleteThumbs(current.getId());

                // current 绑定 tempFile 的文件信息
                current.setMongoId(tempFile.getMongoId());
                current.setSize(tempFile.getSize());
                current.setMd5(tempFile.getMd5());
                current.setMimeType(tempFile.getMimeType());
                // 仅当前端提供新 name 时覆盖，否则保留 tempFile 的 name
                current.setName(TimiJava.defaultIfEmpty(item.getName(), tempFile.getName()));
                // 附件类型
                if (item.getAttachType() != null) {
                    current.setAttachType(item.getAttachType());
                }
                if (item.getMetadata() != null) {
                    current.setMetadata(item.getMetadata());
                }
                mapper.update(current);

                // tempFile 标记销毁，其 MongoDB 文件已转交 current
                tempFile.setMongoId(null);
                tempFile.setIsDestroyed(true);
                tempFile.setDestroyAt(Time.now());
                mapper.update(tempFile);

                continue;
            }

            // 仅更新元数据
            var current = mapper.selectRaw(item.getId());
            if (item.getAttachType() != null) {
                current.setAttachType(item.getAttachType());
            }
            if (TimiJava.isNotEmpty(item.getName())) {
                current.setName(item.getName());
            }
            if (item.getMetadata() != null) {
                current.setMetadata(item.getMetadata());
            }
            mapper.update(current);
        }
    }

    @Override
    @Transactional("timiServerTransactionManager")
    public void deleteByBizId(Attachment.BizType bizType, String bizId) {
        // Each attachment goes through delete, so its thumbnails are removed as well.
        List<Attachment> attachmentList = mapper.selectAllByBizId(bizType, bizId);
        for (Attachment attachment : attachmentList) {
            delete(attachment.getId());
        }
    }

}
