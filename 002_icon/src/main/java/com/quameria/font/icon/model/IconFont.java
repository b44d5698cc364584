/*
 * Pairs a family name with encoded font bytes, glyphs and metadata; construction copies the array
 * and list, so later edits to the caller's originals do not reach it.
 */
package com.quameria.font.icon.model;

import java.util.List;

import lombok.Data;

@Data
public class IconFont {

    private String family;
    /**
     * 字体二进制
     */
    private byte[] bytes;
    /**
     * 字形集合
     */
    private List<IconGlyph> glyphs;
    private FontMetadata metadata;

    public IconFont(String family, byte[] bytes, List<IconGlyph> glyphs, FontMetadata metadata) {
        this.family = family;
        this.bytes = bytes.clone();
        this.glyphs = List.copyOf(glyphs);
        // A null metadata argument is replaced by defaults built from the family.
        this.metadata = metadata == null ? FontMetadata.defaults(family) : metadata;
    }

    public IconFont(String family, byte[] bytes, List<IconGlyph> glyphs) {
        this(family, bytes, glyphs, FontMetadata.defaults(family));
    }

    /**
     * 获取字体二进制
     *
     * @return 字体二进制
     */
    public byte[] getBytes() {
        // The returned array is a fresh copy, so writing to it leaves the stored bytes unchanged.
        return bytes.clone();
    }

}
