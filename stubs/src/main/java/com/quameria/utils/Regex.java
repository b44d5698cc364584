// Stands in for the maker's com.quameria.utils.Regex: whole-text regular expression tests.
package com.quameria.utils;

import java.util.regex.Pattern;

public final class Regex {

    private Regex() {
    }

    public static boolean isMatch(String regex, String input) {
        return input != null && Pattern.matches(regex, input);
    }

    public static boolean isNotMatch(String regex, String input) {
        return !isMatch(regex, input);
    }
}
