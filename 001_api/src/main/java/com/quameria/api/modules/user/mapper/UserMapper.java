package com.quameria.api.modules.user.mapper;

import com.quameria.api.modules.user.entity.User;
import com.quameria.spring.mapper.BaseMapper;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Select;

/**
 * Timestamps are epoch milliseconds: FLOOR(UNIX_TIMESTAMP(NOW(3)) * 1000) turns 1000.5 s into
 * 1000500. A user counts as live while deleted_at is null or still in the future. Verified lookups
 * need verify_at strictly before now, which a null fails. LIMIT 1 returns one row even when
 * several match.
 */
public interface UserMapper extends BaseMapper<User, String> {

    /**
     * 查询待验证 email
     *
     * @param email 邮箱
     * @return 用户
     */
    @Select("SELECT * FROM `user` WHERE `email` = #{email} AND `email_verify_at` IS NULL AND (`deleted_at` IS NULL OR  FLOOR(UNIX_TIMESTAMP(NOW(3)) * 1000)  < `deleted_at`)  LIMIT 1")
    User selectByEmail(String email);

    /**
     * 查询已验证 email
     *
     * @param email 邮箱
     * @return 用户
     */
    @Select("SELECT * FROM `user` WHERE `email` = #{email} AND `email_verify_at` <  FLOOR(UNIX_TIMESTAMP(NOW(3)) * 1000)  AND (`deleted_at` IS NULL OR  FLOOR(UNIX_TIMESTAMP(NOW(3)) * 1000)  < `deleted_at`)  LIMIT 1")
    User selectByVerifiedEmail(String email);

    /**
     * 查询 phone
     *
     * @param phoneNo 手机号
     * @return 用户
     */
    @Select("SELECT * FROM `user` WHERE `phone_no` = #{phoneNo} AND (`deleted_at` IS NULL OR  FLOOR(UNIX_TIMESTAMP(NOW(3)) * 1000)  < `deleted_at`)  LIMIT 1")
    User selectByPhoneNo(String phoneNo);

    /**
     * 查询已验证 phone
     *
     * @param phoneNo 手机号
     * @return 用户
     */
    @Select("SELECT * FROM `user` WHERE `phone_no` = #{phoneNo} AND `phone_no_verify_at` <  FLOOR(UNIX_TIMESTAMP(NOW(3)) * 1000)  AND (`deleted_at` IS NULL OR  FLOOR(UNIX_TIMESTAMP(NOW(3)) * 1000)  < `deleted_at`)  LIMIT 1")
    User selectByVerifiedPhoneNo(String phoneNo);

    /**
     * 查询
     *
     * @param idList 用户 Id List
     * @return 列表
     */
    List<User> listByIdList(Collection<String> idList);
}
