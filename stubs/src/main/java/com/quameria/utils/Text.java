// Stands in for the maker's com.quameria.utils.Text: the text helpers the tree calls.
package com.quameria.utils;

import java.security.SecureRandom;
import java.util.UUID;

public final class Text {

    private static final String PASSWORD_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789!#$%&*+-.?@^_~";
    private static final SecureRandom RANDOM = new SecureRandom();

    private Text() {
    }

    public static String tempUUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** createdAt → created_at, UserProfile → user_profile; a run of capitals is one word: zhCN → zh_cn, HTTPQueue → http_queue */
    public static String camelCase2underscore(String s) {
        return s.replaceAll("([a-z0-9])([A-Z])", "$1_$2")
                .replaceAll("([A-Z]+)([A-Z][a-z])", "$1_$2")
                .toLowerCase();
    }

    /** random letters, digits and symbols, at least one letter and one digit */
    public static String randomPassword(int length) {
        while (true) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < length; i++) {
                sb.append(PASSWORD_CHARS.charAt(RANDOM.nextInt(PASSWORD_CHARS.length())));
            }
            String s = sb.toString();
            if (s.chars().anyMatch(Character::isLetter) && s.chars().anyMatch(Character::isDigit)) {
                return s;
            }
        }
    }
}
