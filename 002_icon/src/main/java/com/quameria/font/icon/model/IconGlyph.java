package com.quameria.font.icon.model;

import com.quameria.font.icon.util.UnicodeParser;

import java.util.Objects;

import lombok.Data;

/**
 * One icon to write into the font, together with its Unicode code point and source SVG.
 */
@Data
public class IconGlyph {

    /**
     * Glyph name.
     */
    private String name;

    /**
     * Unicode code point assigned to this glyph.
     */
    private int codePoint;

    /**
     * SVG source containing the vector paths or primitives to convert.
     */
    private String svg;

    /**
     * A null name or svg throws NullPointerException before the blank checks run.
     */
    public IconGlyph(String name, int codePoint, String svg) {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(svg, "svg");
        if (name.isBlank()) {
            throw new IllegalArgumentException("name must not be blank");
        }
        // Character.isValidCodePoint accepts 0..0x10FFFF. Zero is excluded separately, so U+0000
        // can never be assigned.
        if (!Character.isValidCodePoint(codePoint) || codePoint == 0) {
            throw new IllegalArgumentException("codePoint must be a valid non-zero Unicode code point");
        }
        if (svg.isBlank()) {
            throw new IllegalArgumentException("svg must not be blank");
        }
        this.name = name;
        this.codePoint = codePoint;
        this.svg = svg;
    }

    /**
     * Creates a validated glyph with the code point parsed from a Unicode string.
     */
    public static IconGlyph of(String name, String unicode, String svg) {
        // The parsed code point still passes through the constructor's range and non-zero checks.
        return new IconGlyph(name, UnicodeParser.parseRequired(unicode), svg);
    }

}
