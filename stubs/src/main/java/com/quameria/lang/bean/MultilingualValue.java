// Stands in for the maker's com.quameria.lang.bean.MultilingualValue: a text id with its value per language.
package com.quameria.lang.bean;

public interface MultilingualValue {

    String getId();

    String getValue(Language.Enum language);
}
