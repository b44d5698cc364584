/*
 * Reads and updates comment threads, where a root comment's replies share its root_id and carry a
 * non-null parent_id. It offers offset and limit paging and counts for root lists, reply lists and
 * layers. The annotated statements skip rows whose deleted_at time has passed.
 */
package com.quameria.api.modules.common.mapper;

import com.quameria.api.modules.common.entity.Comment;
import com.quameria.spring.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

public interface CommentMapper extends BaseMapper<Comment, String> {

    List<Comment> listByIdList(List<String> ids);

    List<Comment> selectRootList(String bizType, String bizId, int offset, int limit);

    long countRoot(String bizType, String bizId);

    List<Comment> selectReplyPreviewByRootIds(List<String> rootIds, int limit);

    List<Comment> selectReplyListByParentId(String parentId, int offset, int limit);

    List<Comment> selectReplyListByRootId(String rootId, int offset, int limit);

    long countReplyByParentId(String parentId);

    long countReplyByRootId(String rootId);

    List<Comment> selectAllReplyListByRootIds(List<String> rootIds);

    List<Comment> selectAllReplyListByRootId(String rootId);

    List<Comment> selectLayerList(String bizType, String bizId, String parentId, int offset, int limit);

    long countLayer(String bizType, String bizId, String parentId);

    /**
     * Reply creation times are epoch milliseconds, and the result is a Long so it is null when a
     * root has no live replies.
     */
    @Select("SELECT created_at FROM comment WHERE root_id = #{rootId} AND parent_id IS NOT NULL AND (`deleted_at` IS NULL OR  FLOOR(UNIX_TIMESTAMP(NOW(3)) * 1000)  < `deleted_at`) ORDER BY created_at DESC LIMIT 1")
    Long selectLatestReplyAtByRootId(String rootId);

    /**
     * GREATEST clamps the count at zero: a reply_count of 0 with delta -1 stays 0. Rows whose
     * deleted_at has passed are not changed, and updated_at becomes the current time in
     * milliseconds.
     */
    @Update("UPDATE comment SET reply_count = GREATEST(reply_count + #{delta}, 0), updated_at =  FLOOR(UNIX_TIMESTAMP(NOW(3)) * 1000)  WHERE id = #{id} AND (`deleted_at` IS NULL OR  FLOOR(UNIX_TIMESTAMP(NOW(3)) * 1000)  < `deleted_at`) ")
    void increaseReplyCount(String id, int delta);

    /**
     * Like counts follow the same rule: 2 with delta -5 gives 0, and soft-deleted comments keep
     * their value.
     */
    @Update("UPDATE comment SET like_count = GREATEST(like_count + #{delta}, 0), updated_at =  FLOOR(UNIX_TIMESTAMP(NOW(3)) * 1000)  WHERE id = #{id} AND (`deleted_at` IS NULL OR  FLOOR(UNIX_TIMESTAMP(NOW(3)) * 1000)  < `deleted_at`) ")
    void increaseLikeCount(String id, int delta);

}
