/*
 * Setting entity holding its value as text with typed readers on top, and one nested enum per
 * module naming the system setting codes. Every field is in the public JSON view except isPrivate,
 * which only the admin view carries.
 */
package com.quameria.api.modules.common.entity;

import com.fasterxml.jackson.annotation.JsonView;
import com.quameria.spring.entity.UUIDEntity;
import com.quameria.spring.util.ResponseView;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 设置
 * <p>
 * 系统设置的 bizType 为 {@link com.quameria.api.modules.common.bean.SettingModule} 名称，bizId 为零 UUID，
 * code 为 {@link Module} 下枚举常量名
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class Setting extends UUIDEntity {

    @JsonView(ResponseView.Public.class)
    protected String bizType;

    @JsonView(ResponseView.Public.class)
    protected String bizId;

    @JsonView(ResponseView.Public.class)
    protected String code;

    @JsonView(ResponseView.Public.class)
    protected String value;

    @JsonView(ResponseView.Public.class)
    protected String valueType;

    @JsonView(ResponseView.Public.class)
    protected String valueArgs;

    @JsonView(ResponseView.Public.class)
    protected String description;

    @JsonView(ResponseView.Admin.class)
    protected Boolean isPrivate;

    public String asString() {
        return value;
    }

    /**
     * @return 毫秒
     */
    public Long asTime() {
        return asLong();
    }

    /**
     * Surrounding whitespace is trimmed, so " 42 " reads as 42; a null value gives null, and text
     * that is not a number throws NumberFormatException.
     */
    public Integer asInteger() {
        return value == null ? null : Integer.valueOf(value.trim());
    }

    public Long asLong() {
        return value == null ? null : Long.valueOf(value.trim());
    }

    /**
     * parseBoolean is true only for "true" in any letter case; null, "yes" or " true" with a
     * leading space all give false, since nothing is trimmed.
     */
    public boolean isTrue() {
        return Boolean.parseBoolean(value);
    }

    /**
     * 系统设置项，每个模块一个枚举
     */
    public interface Module {

        enum Common {}

        enum Domain {}

        enum ForeverMC {}

        enum Multilingual {}

        enum Gitea {}

        /**
         * Per the class note, code holds a constant name, so renaming a constant changes which
         * setting row it matches.
         */
        enum Music {
            ENABLE, PLAYER_PORT, PLAYER_IP, CONTROLLER_PORT, CONTROLLER_IP, CONTROLLER_URI, MAX_FRAME_LENGTH
        }

        enum Journal {
            MEMO, KEYS
        }

        enum TempFile {
            TTL_MIN, TTL_MAX, TTL_DEFAULT, RESIDUE_TTL, LIMIT_SIZE_OF_IP
        }

        enum User {
            TOKEN_TTL
        }

        enum System {
            KEYS
        }

        enum SystemStatus {
            LIMIT, NETWORK_MAC, RATE
        }
    }
}
