/*
 * Static entry points that each build a new TtfReader over the given bytes and pass the call
 * straight to it, so no reader state carries over between calls.
 */
package com.quameria.font.icon.ttf;

import com.quameria.font.icon.model.CharacterMapping;
import com.quameria.font.icon.model.FontInfo;
import com.quameria.font.icon.model.FontMetadata;
import com.quameria.font.icon.model.FontMetrics;
import com.quameria.font.icon.model.SvgGlyph;

import java.util.List;

/**
 * TTF 图标字体读取工具。
 */
public final class TtfIconFontReader {

    /**
     * Private so that the class is used only through its static methods.
     */
    private TtfIconFontReader() {
    }

    public static List<SvgGlyph> readSvgGlyphs(byte[] ttf) {
        return new TtfReader(ttf).readSvgGlyphs();
    }

    public static FontInfo readFontInfo(byte[] ttf) {
        return new TtfReader(ttf).readFontInfo();
    }

    public static FontMetadata readMetadata(byte[] ttf) {
        return new TtfReader(ttf).readMetadata();
    }

    public static FontMetrics readMetrics(byte[] ttf) {
        return new TtfReader(ttf).readMetrics();
    }

    public static List<CharacterMapping> readCharacters(byte[] ttf) {
        return new TtfReader(ttf).readCharacters();
    }
}
