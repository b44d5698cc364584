/*
 * Turns a hexadecimal code point string into an int. It trims the input and drops a single 0x, 0X,
 * U+ or u+ prefix. Blank, non-hex or out-of-range input throws IllegalArgumentException.
 */
package com.quameria.font.icon.util;

/**
 * Unicode 码点解析，接受 e001、0xe001、U+E001 这类十六进制写法
 */
public final class UnicodeParser {

    private UnicodeParser() {
    }

    /**
     * 解析十六进制 Unicode 码点
     *
     * @param value 码点字符串
     * @return 码点
     */
    public static int parseRequired(String value) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("unicode must not be blank");
        }
        String hex = value.trim();
        if (hex.startsWith("0x") || hex.startsWith("0X") || hex.startsWith("U+") || hex.startsWith("u+")) {
            hex = hex.substring(2);
        }
        try {
            // parseInt also takes a sign, so "-1" parses and is then refused by the range check;
            // "zz" throws and reaches the shared error.
            int codePoint = Integer.parseInt(hex, 16);
            // Only 0 to 10FFFF passes, so "110000" is rejected.
            if (Character.isValidCodePoint(codePoint)) {
                return codePoint;
            }
        } catch (NumberFormatException ignored) {
            // reported below
        }
        throw new IllegalArgumentException("invalid unicode: " + value);
    }
}
