/*
 * Queries attachment rows linked to a business record through biz_type and biz_id, or found by
 * mongo_id. Most annotated lookups append VALID, so rows whose deletion or destruction time has
 * passed stay hidden. Lookups that take LIMIT 1 return a single row or null. The last two queries
 * use the is_destroyed flag instead of VALID.
 */
package com.quameria.api.modules.common.mapper;

import com.quameria.api.modules.common.entity.Attachment;
import com.quameria.spring.bean.Page;
import com.quameria.spring.mapper.BaseMapper;
import com.quameria.spring.mapper.RawMapper;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Select;

public interface AttachmentMapper extends BaseMapper<Attachment, String>, RawMapper<Attachment, String> {

    /** Condition for attachments that are neither deleted nor destroyed yet */
    String VALID = " AND (`deleted_at` IS NULL OR  FLOOR(UNIX_TIMESTAMP(NOW(3)) * 1000)  < `deleted_at`)  AND (`destroy_at` IS NULL OR  FLOOR(UNIX_TIMESTAMP(NOW(3)) * 1000)  < `destroy_at`)";

    @Select("SELECT * FROM attachment WHERE biz_type = #{bizType} AND biz_id = #{bizId} " + VALID + " LIMIT 1")
    Attachment selectByBizId(Attachment.BizType bizType, String bizId);

    @Select("SELECT * FROM attachment WHERE biz_type = #{bizType} AND biz_id = #{bizId} " + VALID)
    List<Attachment> selectAllByBizId(Attachment.BizType bizType, String bizId);

    @Select("SELECT * FROM attachment WHERE mongo_id = #{mongoId} " + VALID + " LIMIT 1")
    Attachment selectByMongoId(String mongoId);

    @Select("SELECT * FROM attachment WHERE biz_type = #{bizType} AND biz_id = #{bizId} AND attach_type = #{attachType} " + VALID + " LIMIT 1")
    Attachment selectByAttachType(Attachment.BizType bizType, String bizId, String attachType);

    List<Attachment> selectPageByBizId(Attachment.BizType bizType, String bizId, List<String> attachTypes, Page<Attachment> page);

    List<Attachment> selectAllByBizIdList(Attachment.BizType bizType, Collection<String> bizId, List<String> attachTypes);

    long countByBizId(Attachment.BizType bizType, String bizId, List<String> attachTypes);

    Attachment selectThumb(Attachment.BizType bizType, String bizId, Integer width, Integer height);

    /**
     * Only the is_destroyed flag filters here: deleted_at and destroy_at are not checked, so
     * thumbs that VALID would hide are still returned.
     */
    @Select("SELECT * FROM attachment WHERE biz_id = #{sourceId} AND attach_type = 'THUMB' AND is_destroyed = FALSE")
    List<Attachment> selectThumbsBySourceId(String sourceId);

    /**
     * Picks rows whose destroy_at has passed but which are not yet flagged destroyed; a NULL
     * destroy_at never satisfies the comparison, so such rows are never picked.
     */
    @Select("SELECT * FROM attachment WHERE `is_destroyed` = FALSE AND `destroy_at` <  FLOOR(UNIX_TIMESTAMP(NOW(3)) * 1000) ")
    List<Attachment> selectNeedDestroy();

}
