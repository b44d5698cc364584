// Stands in for the maker's com.quameria.java.bean.Language: the supported languages (com.quameria.lang.bean.Language shares this enum).
package com.quameria.java.bean;

public interface Language {

    enum Enum {
        zh_CN, zh_TW, en_US, ru_RU, ja_JP, de_DE, ko_KR
    }
}
