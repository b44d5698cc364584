/*
 * Serves a user's in-site inbox: notify_detail rows with msg_type INTERNAL addressed to that user
 * through send_to. Paged lists, counts, single lookups and the write operations all skip rows
 * whose deleted_at time has passed. A lookup, delete or read mark by id also requires the row to
 * belong to the given user. The write methods return the number of rows changed, which lets
 * callers tell a missing, foreign or already handled item from a success.
 */
package com.quameria.api.modules.common.mapper;

import com.quameria.api.modules.common.entity.NotifyDetail;
import com.quameria.spring.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

public interface NotifyDetailMapper extends BaseMapper<NotifyDetail, String> {

    /**
     * Newest first, with MySQL's LIMIT offset, count: offset 20 and limit 10 return the 21st to
     * 30th notifications.
     */
    @Select("SELECT * FROM `notify_detail` WHERE `msg_type` = 'INTERNAL' AND `send_to` = #{userId}  AND (`deleted_at` IS NULL OR  FLOOR(UNIX_TIMESTAMP(NOW(3)) * 1000)  < `deleted_at`)  ORDER BY `created_at` DESC LIMIT #{offset}, #{limit}")
    List<NotifyDetail> selectSiteByUserId(@Param("userId") String userId, @Param("offset") long offset, @Param("limit") long limit);

    /**
     * Matches the listing above but keeps only rows whose read_at is still NULL.
     */
    @Select("SELECT * FROM `notify_detail` WHERE `msg_type` = 'INTERNAL' AND `send_to` = #{userId} AND `read_at` IS NULL  AND (`deleted_at` IS NULL OR  FLOOR(UNIX_TIMESTAMP(NOW(3)) * 1000)  < `deleted_at`)  ORDER BY `created_at` DESC LIMIT #{offset}, #{limit}")
    List<NotifyDetail> selectUnreadSiteByUserId(@Param("userId") String userId, @Param("offset") long offset, @Param("limit") long limit);

    @Select("SELECT COUNT(*) FROM `notify_detail` WHERE `msg_type` = 'INTERNAL' AND `send_to` = #{userId}  AND (`deleted_at` IS NULL OR  FLOOR(UNIX_TIMESTAMP(NOW(3)) * 1000)  < `deleted_at`) ")
    long countSiteByUserId(@Param("userId") String userId);

    @Select("SELECT COUNT(*) FROM `notify_detail` WHERE `msg_type` = 'INTERNAL' AND `send_to` = #{userId} AND `read_at` IS NULL  AND (`deleted_at` IS NULL OR  FLOOR(UNIX_TIMESTAMP(NOW(3)) * 1000)  < `deleted_at`) ")
    long countUnreadSiteByUserId(@Param("userId") String userId);

    @Select("SELECT * FROM `notify_detail` WHERE `id` = #{detailId} AND `msg_type` = 'INTERNAL' AND `send_to` = #{userId}  AND (`deleted_at` IS NULL OR  FLOOR(UNIX_TIMESTAMP(NOW(3)) * 1000)  < `deleted_at`)  LIMIT 1")
    NotifyDetail selectSiteByIdAndUserId(@Param("detailId") String detailId, @Param("userId") String userId);

    /**
     * Soft delete: deleted_at is set to the current time in milliseconds. The method returns 0
     * when the id is unknown, belongs to another user or is already deleted.
     */
    @Update("UPDATE `notify_detail` SET `deleted_at` =  FLOOR(UNIX_TIMESTAMP(NOW(3)) * 1000) , `updated_at` =  FLOOR(UNIX_TIMESTAMP(NOW(3)) * 1000)  WHERE `id` = #{detailId} AND `msg_type` = 'INTERNAL' AND `send_to` = #{userId}  AND (`deleted_at` IS NULL OR  FLOOR(UNIX_TIMESTAMP(NOW(3)) * 1000)  < `deleted_at`) ")
    int deleteSiteByIdAndUserId(@Param("detailId") String detailId, @Param("userId") String userId);

    /**
     * The read_at IS NULL guard keeps the first read time, so a repeated call returns 0 and leaves
     * readAt unchanged.
     */
    @Update("UPDATE `notify_detail` SET `read_at` = #{readAt}, `updated_at` =  FLOOR(UNIX_TIMESTAMP(NOW(3)) * 1000)  WHERE `id` = #{detailId} AND `msg_type` = 'INTERNAL' AND `send_to` = #{userId} AND `read_at` IS NULL  AND (`deleted_at` IS NULL OR  FLOOR(UNIX_TIMESTAMP(NOW(3)) * 1000)  < `deleted_at`) ")
    int markSiteRead(@Param("detailId") String detailId, @Param("userId") String userId, @Param("readAt") long readAt);

    /**
     * Marks only the user's unread, undeleted rows, and returns how many changed; 0 means nothing
     * was unread.
     */
    @Update("UPDATE `notify_detail` SET `read_at` = #{readAt}, `updated_at` =  FLOOR(UNIX_TIMESTAMP(NOW(3)) * 1000)  WHERE `msg_type` = 'INTERNAL' AND `send_to` = #{userId} AND `read_at` IS NULL  AND (`deleted_at` IS NULL OR  FLOOR(UNIX_TIMESTAMP(NOW(3)) * 1000)  < `deleted_at`) ")
    int markAllSiteRead(@Param("userId") String userId, @Param("readAt") long readAt);

}
