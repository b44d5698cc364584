/*
 * Describes one stored file linked to a business object: persisted fields give its owner, type,
 * storage id and file facts, while transient fields carry upload-time state such as the stream,
 * multipart file, temp file id and access key. The content is read by mongoId through
 * AttachmentService, which openInputStream looks up from the application context on each call.
 * doResponse streams that content using the stored size, and attachType is kept as a string with
 * enum helpers converting to and from it.
 */
package com.quameria.api.modules.common.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.quameria.api.TimiServerAPI;
import com.quameria.api.modules.common.bean.attachment.AccessKey;
import com.quameria.api.modules.common.service.AttachmentService;
import com.quameria.java.TimiJava;
import com.quameria.java.ref.Ref;
import com.quameria.spring.TimiSpring;
import com.quameria.spring.annotation.table.Transient;
import com.quameria.spring.entity.UUIDEntity;

import java.io.IOException;
import java.io.InputStream;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.springframework.web.multipart.MultipartFile;

/**
 * 附件
 *
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class Attachment extends UUIDEntity {

    /**
     * 业务对象类型
     */
    protected BizType bizType;

    /**
     * 业务对象
     */
    protected String bizId;

    /**
     * 附件类型
     */
    protected String attachType;

    /**
     * MongoDB Id
     */
    protected String mongoId;

    /**
     * 标题, 携带原文件名
     */
    protected String title;

    /**
     * 名称, 带文件后缀名
     */
    protected String name;

    /**
     * MIME Type
     */
    protected String mimeType;

    /**
     * 元数据
     */
    protected ObjectNode metadata;

    /**
     * 文件大小, byte
     */
    protected Long size;

    /**
     * 文件 md5
     */
    protected String md5;

    /**
     * 上传者地址
     */
    protected String uploaderIp;

    /**
     * 是否销毁
     */
    protected Boolean isDestroyed;

    /**
     * 销毁时间
     */
    protected Long destroyAt;

    /**
     * 文件流
     */
    @JsonIgnore
    @Transient
    protected InputStream inputStream;

    /**
     * 临时文件 Id
     */
    @Transient
    protected String tempFileId;

    /**
     * 口令
     */
    @Transient
    protected AccessKey accessKey;

    @JsonIgnore
    @Transient
    protected MultipartFile file;

    /**
     * 构建 GridFS 文件名称
     *
     * @return 文件名称
     */
    public String buildMongoName() {
        // bizType_ATTACHTYPE_name
        StringBuilder sb = new StringBuilder(bizType.name());
        // bizType must be set first, since its name() starts the string; an empty attachType drops
        // its segment, so ARTICLE, "cover", "a.png" gives "ARTICLE_COVER_a.png", and with no
        // attachType it gives "ARTICLE_a.png".
        if (TimiJava.isNotEmpty(attachType)) {
            sb.append('_').append(attachType.toUpperCase());
        }
        sb.append('_').append(name);
        return sb.toString();
    }

    /**
     * 获取附件输入流
     *
     * @return InputStream
     */
    public InputStream openInputStream() {
        // The service is fetched at call time from the static context, so the entity holds no
        // service reference but needs the context initialised.
        AttachmentService service = TimiServerAPI.applicationContext.getBean(AttachmentService.class);
        return service.getInputStreamByMongoId(mongoId);
    }

    public void setAttachTypeValue(Enum<?> attachType) {
        // Stores the constant's toString() form; a null argument throws NullPointerException.
        this.attachType = attachType.toString();
    }

    public <T extends Enum<T>> T getAttachTypeValue(Class<T> attachTypeClass) {
        // Converts the stored string back into a constant of the requested enum class.
        return Ref.toType(attachTypeClass, attachType);
    }

    /**
     * 响应文件
     *
     * @throws IOException IOE
     */
    public void doResponse() throws IOException {
        // Opens a fresh stream and hands it, with the stored size, to the range-aware responder.
        TimiSpring.responseRangeStream(openInputStream(), size);
    }

    /**
     * 业务类型
     */
    public enum BizType {

        ARTICLE,

        USER,

        GAO_CUSTOMER,

        GAO_EVENT_RECORD,

        TEMP_FILE,

        MIRROR

    }
}
