package com.quameria.font.icon.svg;

import java.util.List;

import lombok.Data;

/**
 * 字形
 */
@Data
public class Glyph {

    /**
     * 轮廓列表
     */
    private List<List<GlyphPoint>> contours;
    /**
     * unicode 码点
     */
    private int codePoint;
    /**
     * 字形名称
     */
    private String name;

    /**
     * @param contours  轮廓列表
     * @param codePoint unicode 码点
     * @param name      字形名称
     */
    public Glyph(List<List<GlyphPoint>> contours, int codePoint, String name) {
        this.contours = contours.stream().map(List::copyOf).toList();
        this.codePoint = codePoint;
        this.name = name;
    }

    /**
     * 空字形
     *
     * @return 无轮廓的 .notdef 字形
     */
    public static Glyph empty() {
        return new Glyph(List.of(), 0, ".notdef");
    }
}
