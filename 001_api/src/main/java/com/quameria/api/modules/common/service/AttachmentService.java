/*
 * Declares how attachments are stored and found. An attachment can be reached by its own String
 * id, by a MongoId that also yields its raw content as a stream or a byte array, or by the BizType
 * and business id that own it. Queries per business can narrow by attach type, group results for
 * many business ids, count them or page them, and replace or remove the whole set.
 */
package com.quameria.api.modules.common.service;

import com.quameria.api.modules.common.entity.Attachment;
import com.quameria.spring.bean.Page;
import com.quameria.spring.bean.PageResult;
import com.quameria.spring.service.BaseService;

import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * listByBizId and countByBizId take attach types to include, while mapByBizIdList takes types to
 * exclude, so the varargs mean opposite things across these methods.
 */
public interface AttachmentService extends BaseService<Attachment, String> {

    /**
     * 深度拷贝
     */
    Attachment clone(String id);

    /**
     * 获取附件缩略图
     */
    Attachment fetchThumb(Attachment attachment, Integer width, Integer height);

    /**
     * 根据业务 ID 拿主附件（根据业务 ID 拿第一个）
     */
    Attachment getByBizId(Attachment.BizType bizType, String bizId);

    /**
     * 根据 attachType 取附件
     */
    Attachment getByAttachType(Attachment.BizType bizType, String bizId, String attachType);

    /**
     * 根据 MongoId 获取附件
     */
    Attachment getByMongoId(String mongoId);

    /**
     * 根据 MongoId 获取附件输入流
     */
    InputStream getInputStreamByMongoId(String mongoId);

    /**
     * 根据 MongoId 获取附件全部字节数据
     */
    byte[] readAllByMongoId(String mongoId);

    /**
     * 根据业务 ID 拿全部附件
     */
    List<Attachment> listByBizId(Attachment.BizType bizType, String bizId, String... includeAttachTypes);

    /**
     * 根据业务 ID 分组
     */
    Map<String, List<Attachment>> mapByBizIdList(Attachment.BizType bizType, Collection<String> bizIdList, String... excludeAttachTypes);

    /**
     * 根据业务 ID 统计附件数量
     */
    long countByBizId(Attachment.BizType bizType, String bizId, String... includeTypes);

    /**
     * 分页查询业务附件
     */
    PageResult<Attachment> pageByBizId(Attachment.BizType bizType, String bizId, List<String> includeAttachTypes, Page<Attachment> pageParam);

    /**
     * 列出需要彻底销毁的附件
     */
    List<Attachment> listNeedDestroy();

    /**
     * 按业务更新附件
     */
    void updateByBizId(Attachment.BizType bizType, String bizId, List<Attachment> list);

    /**
     * 删除业务下所有附件
     */
    void deleteByBizId(Attachment.BizType bizType, String bizId);
}
