package com.quameria.api.modules.common.entity;

import com.quameria.java.bean.Language;
import com.quameria.spring.entity.UUIDEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 多语言表、翻译库
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class Multilingual extends UUIDEntity {

    /**
     * 中文 (中国)
     */
    protected String zhCN;

    /**
     * 中文 (台湾)
     */
    protected String zhTW;

    /**
     * 英语 (美国)
     */
    protected String enUS;

    /**
     * 俄语 (俄罗斯)
     */
    protected String ruRU;

    /**
     * 日语 (日本)
     */
    protected String jaJP;

    /**
     * 德语 (德国)
     */
    protected String deDE;

    /**
     * 韩语 (韩国)
     */
    protected String koKR;

    /**
     * 最后访问时间
     */
    protected Long lastAccessAt;

    /**
     * 多语言适配
     *
     * @param language 语言
     * @return 值
     */
    public String getValue(Language.Enum language) {
        // With no default branch, a new Language.Enum constant stops this from compiling until it
        // is mapped; a null language throws NullPointerException.
        return switch (language) {
            // Each branch returns the stored field, so an untranslated language yields null with
            // no fallback to zhCN.
            case zh_CN -> zhCN;
            case zh_TW -> zhTW;
            case en_US -> enUS;
            case ru_RU -> ruRU;
            case ja_JP -> jaJP;
            case de_DE -> deDE;
            case ko_KR -> koKR;
        };
    }
}
