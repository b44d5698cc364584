package com.quameria.font.icon.model;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Model for one converted SVG glyph.
 */
@Data
@AllArgsConstructor
public class SvgGlyph {

    /**
     * Glyph name.
     */
    private String name;

    /**
     * Unicode code point exposed by the font.
     */
    private int codePoint;

    /**
     * SVG path data.
     */
    private String pathData;

    /**
     * SVG document.
     */
    private String svg;
}
