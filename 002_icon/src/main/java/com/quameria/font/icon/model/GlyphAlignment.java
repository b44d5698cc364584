package com.quameria.font.icon.model;

/**
 * Chooses how each SVG glyph's coordinates are placed on the font canvas.
 */
public enum GlyphAlignment {

    /**
     * 保持 SVG 原始坐标
     */
    SOURCE,

    /**
     * 以内容包围框中心对齐到字体画布中心
     */
    GLYPH_CENTER

}
