/*
 * User account entity. It holds login identity, profile, verification times, last-login data, a
 * ban deadline and an experience value. The transient lists carry permissions, roles, attachments
 * and temporary upload ids on responses and requests only, with no columns. Every field except
 * password is in the Public JSON view, and password is accepted on input but never serialized. Two
 * helpers derive state: a phone-format test, and whether a ban is still in force at the current
 * time.
 */
package com.quameria.api.modules.user.entity;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;
import com.quameria.api.modules.common.bean.ImageType;
import com.quameria.api.modules.common.entity.Attachment;
import com.quameria.api.modules.user.bean.Gender;
import com.quameria.api.modules.user.validation.UserName;
import com.quameria.api.modules.user.validation.UserPassword;
import com.quameria.spring.annotation.table.Column;
import com.quameria.spring.annotation.table.Transient;
import com.quameria.spring.entity.UUIDEntity;
import com.quameria.spring.util.ResponseView;
import com.quameria.utils.Regex;
import com.quameria.utils.Time;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 用户
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class User extends UUIDEntity {

    /** 用户名 */
    @UserName
    @JsonView(ResponseView.Public.class)
    protected String name;

    /** 昵称 */
    @JsonView(ResponseView.Public.class)
    protected String nick;

    /** 密码（argon2id 摘要），只读入，不输出 */
    @UserPassword
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    protected String password;

    /** 邮箱 */
    @JsonView(ResponseView.Public.class)
    protected String email;

    /** 邮箱验证时间 */
    @JsonView(ResponseView.Public.class)
    protected Long emailVerifyAt;

    /** 手机号 */
    @JsonView(ResponseView.Public.class)
    protected String phoneNo;

    /** 手机号验证时间 */
    @JsonView(ResponseView.Public.class)
    protected Long phoneNoVerifyAt;

    /** 性别 */
    @JsonView(ResponseView.Public.class)
    protected Gender gender;

    /** 描述 */
    @JsonView(ResponseView.Public.class)
    protected String description;

    /** 头像图像类型 */
    @JsonView(ResponseView.Public.class)
    protected ImageType avatarType;

    /** 背景图像类型 */
    @JsonView(ResponseView.Public.class)
    protected ImageType wrapperType;

    /** 经验 */
    @JsonView(ResponseView.Public.class)
    protected Integer exp;

    /** 最后登录 IP */
    @Column("last_login_ip")
    @JsonView(ResponseView.Public.class)
    protected String lastLoginIP;

    /** 最后登录时间 */
    @JsonView(ResponseView.Public.class)
    protected Long lastLoginAt;

    /** 封禁截止时间 */
    @JsonView(ResponseView.Public.class)
    protected Long bannedUntil;

    /** 权限编码（MODULE:CODE） */
    @Transient
    @JsonView(ResponseView.Public.class)
    protected List<String> permissionList;

    /** 角色编码（MODULE:CODE） */
    @Transient
    @JsonView(ResponseView.Public.class)
    protected List<String> roleList;

    /** 角色 */
    @Transient
    @JsonView(ResponseView.Public.class)
    protected List<Role> roleEntityList;

    /** 附件 */
    @Transient
    @JsonView(ResponseView.Public.class)
    protected List<Attachment> attachmentList;

    /** 新上传的头像临时文件 */
    @Transient
    protected List<String> tempFileIdList;

    /** 手机号格式是否有效 */
    public boolean isValidPhone() {
        // Accepts exactly 11 digits: a 1, then a digit from 3 to 9, then nine more. For example,
        // 13800000000 passes, and 12800000000 or a 10-digit number fails.
        return Regex.isMatch("^1[3-9]\\d{9}$", phoneNo);
    }

    /** 是否封禁中 */
    public boolean isBanning() {
        // A null deadline means not banned. The comparison is strict, so at the exact instant of
        // bannedUntil the ban is already over. Both sides are presumably the same epoch unit,
        // since Time.now is compared to it directly.
        return bannedUntil != null && Time.now() < bannedUntil;
    }

    /** 附件类型 */
    public enum AttachType {
        /**
         * The two kinds of user image attachment, matching avatarType and wrapperType.
         */
        AVATAR,
        WRAPPER
    }
}
