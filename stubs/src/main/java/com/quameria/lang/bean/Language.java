// Stands in for the maker's com.quameria.lang.bean.Language: the same Language.Enum as com.quameria.java.bean.Language.
package com.quameria.lang.bean;

public interface Language extends com.quameria.java.bean.Language {
}
