package com.quameria.font.icon;

import com.quameria.font.icon.format.IconFontFormats;
import com.quameria.font.icon.model.IconFont;
import com.quameria.font.icon.model.IconFontOptions;
import com.quameria.font.icon.model.IconGlyph;
import com.quameria.font.icon.svg.Glyph;
import com.quameria.font.icon.svg.GlyphNormalizer;
import com.quameria.font.icon.svg.GlyphPoint;
import com.quameria.font.icon.svg.SvgPathParser;
import com.quameria.font.icon.ttf.TtfWriter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * 图标字体构建器
 * <p>
 * 负责校验图标、解析 SVG、生成 glyph，并调用 {@link TtfWriter} 输出 TTF 二进制。
 * <p>
 * 核心布局原则：
 * <ul>
 *     <li>SVG 使用屏幕坐标系，Y 轴向下；</li>
 *     <li>TTF glyph 使用字体坐标系，Y 轴向上；</li>
 *     <li>{@link GlyphNormalizer} 统一处理坐标转换。</li>
 * </ul>
 *
 */
public final class IconFontBuilder {

    private IconFontBuilder() {}

    /**
     * 构建字体字节数组
     *
     * @param family 字体 family
     * @param icons  图标定义列表
     * @return TTF 字体字节数组
     */
    public static byte[] build(String family, Collection<IconGlyph> icons) {
        // The family-only overloads use IconFontOptions.defaults for every other setting.
        IconFontOptions options = IconFontOptions.defaults(family);
        return buildFont(options, icons).getBytes();
    }

    /**
     * 从 SVG path 字符串构建字体字节数组
     *
     * @param family        字体 family
     * @param svgPaths      名称到 SVG path data 的映射
     * @param startCodePoint 起始 Unicode 码点
     * @return TTF 字体字节数组
     */
    public static byte[] build(String family, Map<String, String> svgPaths, int startCodePoint) {
        IconFontOptions options = IconFontOptions.defaults(family);
        return buildFont(options, svgPaths, startCodePoint).getBytes();
    }

    /**
     * 构建字体字节数组
     *
     * @param options 构建参数
     * @param icons   图标定义列表
     * @return TTF 字体字节数组
     */
    public static byte[] build(IconFontOptions options, Collection<IconGlyph> icons) {
        return buildFont(options, icons).getBytes();
    }

    /**
     * 从 SVG path 字符串构建字体字节数组
     *
     * @param options       构建参数
     * @param svgPaths      名称到 SVG path data 的映射
     * @param startCodePoint 起始 Unicode 码点
     * @return TTF 字体字节数组
     */
    public static byte[] build(IconFontOptions options, Map<String, String> svgPaths, int startCodePoint) {
        return buildFont(options, svgPaths, startCodePoint).getBytes();
    }

    /**
     * 从 SVG path 字符串构建字体
     *
     * @param options       构建参数
     * @param svgPaths      名称到 SVG path data 的映射
     * @param startCodePoint 起始 Unicode 码点
     * @return 字体构建结果
     */
    public static IconFont buildFont(IconFontOptions options, Map<String, String> svgPaths, int startCodePoint) {
        // fromSvgPaths assigns the code points from startCodePoint. Their validity and uniqueness
        // are only checked afterwards, by buildFont.
        return buildFont(options, IconFontFormats.fromSvgPaths(svgPaths, startCodePoint));
    }

    /**
     * 构建字体
     * <p>
     * 返回结果中的 {@link IconFont#getBytes()} 是 TTF 二进制，
     * 图标列表是稳定排序后的最终图标视图。
     *
     * @param options 构建参数
     * @param icons   图标定义列表
     * @return 字体构建结果
     */
    public static IconFont buildFont(IconFontOptions options, Collection<IconGlyph> icons) {
        if (options == null) {
            throw new IllegalArgumentException("options must not be null");
        }
        // A null or empty collection fails here. A non-empty collection whose icons are all
        // invalid fails after filtering instead.
        if (icons == null || icons.isEmpty()) {
            throw new IllegalArgumentException("icons must not be empty");
        }

        // Icons failing valid() are dropped silently rather than rejected. Sorting by code point,
        // then name, makes the output independent of input order and puts equal code points next
        // to each other for the duplicate check.
        List<IconGlyph> validIcons = icons.stream()
                .filter(IconFontBuilder::valid)
                .sorted(Comparator.comparingInt(IconGlyph::getCodePoint)
                        .thenComparing(IconGlyph::getName))
                .toList();
        if (validIcons.isEmpty()) {
            throw new IllegalArgumentException("icons contains no valid glyph");
        }
        // This only compares neighbours, so it depends on the sort above. The first duplicate
        // found throws, and the message names both icons.
        assertUniqueCodePoints(validIcons);

        List<Glyph> glyphs = new ArrayList<>();
        // The glyph from Glyph.empty() always takes index 0, so the icon at position i of
        // validIcons becomes glyph i + 1 in the font.
        glyphs.add(Glyph.empty());
        for (IconGlyph icon : validIcons) {
            glyphs.add(toGlyph(options, icon));
        }
        // The returned icon list is the filtered and sorted one, not the caller's collection, and
        // it is in the same order as the glyphs after index 0.
        return new IconFont(
                options.getFamily(),
                new TtfWriter(options, glyphs).write(),
                validIcons,
                options.getMetadata()
        );
    }

    private static void assertUniqueCodePoints(List<IconGlyph> icons) {
        for (int i = 1; i < icons.size(); i++) {
            IconGlyph previous = icons.get(i - 1);
            IconGlyph current = icons.get(i);
            if (previous.getCodePoint() == current.getCodePoint()) {
                throw new IllegalArgumentException("存在重复 Unicode 码点 U+%04X: %s, %s"
                        .formatted(current.getCodePoint(), previous.getName(), current.getName()));
            }
        }
    }

    /**
     * Rejects a null icon, a blank name, a blank svg, code point 0 and values outside 0..0x10FFFF
     * (for example -1 or 0x110000).
     */
    private static boolean valid(IconGlyph icon) {
        return icon != null
                && icon.getName() != null
                && !icon.getName().isBlank()
                && Character.isValidCodePoint(icon.getCodePoint())
                && icon.getCodePoint() != 0
                && icon.getSvg() != null
                && !icon.getSvg().isBlank();
    }

    /**
     * 将 SVG path 转换为规范化后的 {@link Glyph}
     *
     * @param options 构建参数
     * @param icon    图标定义
     * @return 规范化后的字体 glyph
     */
    private static Glyph toGlyph(IconFontOptions options, IconGlyph icon) {
        // Contours come out in SVG coordinates with Y pointing down. normalize moves them into
        // font units with Y pointing up, so the two calls must stay in this order.
        SvgPathParser parser = new SvgPathParser(icon.getSvg(), options.getCurveSamples());
        List<List<GlyphPoint>> contours = parser.parse();
        if (contours.isEmpty()) {
            throw new IllegalArgumentException("icon " + icon.getName() + " has no path to draw");
        }
        List<List<GlyphPoint>> normalized = GlyphNormalizer.normalize(contours, options);
        return new Glyph(normalized, icon.getCodePoint(), icon.getName());
    }
}
