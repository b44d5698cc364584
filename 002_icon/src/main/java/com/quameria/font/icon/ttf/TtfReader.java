package com.quameria.font.icon.ttf;

import com.quameria.font.icon.model.CharacterMapping;
import com.quameria.font.icon.model.FontEmbeddingRestrictions;
import com.quameria.font.icon.model.FontInfo;
import com.quameria.font.icon.model.FontMetadata;
import com.quameria.font.icon.model.FontMetrics;
import com.quameria.font.icon.model.SvgGlyph;
import com.quameria.font.icon.svg.GlyphPoint;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 读取当前 TTF 字体工具需要的表数据。
 *
 * <p>负责解析 sfnt 表目录、cmap、loca/glyf，以及字体元数据所需的 head、hhea、maxp、name、OS/2 等表。
 *
 */
final class TtfReader {

    private static final int ARG_1_AND_2_ARE_WORDS = 0x0001;
    private static final int ARGS_ARE_XY_VALUES = 0x0002;
    private static final int WE_HAVE_A_SCALE = 0x0008;
    private static final int MORE_COMPONENTS = 0x0020;
    private static final int WE_HAVE_AN_X_AND_Y_SCALE = 0x0040;
    private static final int WE_HAVE_A_TWO_BY_TWO = 0x0080;
    private static final int WE_HAVE_INSTRUCTIONS = 0x0100;

    private final byte[] font;
    private final Map<String, Table> tables = new LinkedHashMap<>();
    private final Map<Integer, List<List<GlyphPoint>>> glyphCache = new LinkedHashMap<>();

    private final int unitsPerEm;
    private final int ascent;
    private final int descent;
    private final int lineGap;
    private final int advanceWidthMax;
    private final int indexToLocFormat;
    private final int numGlyphs;
    private final int[] loca;

    TtfReader(byte[] font) {
        if (font == null || font.length < 12) {
            throw new IllegalArgumentException("ttf must not be empty");
        }
        this.font = font.clone();
        readDirectory();
        // glyf/loca 是 glyph 轮廓读取的基础；cmap 是生成 Unicode 图标名称的基础。
        requireTable("glyf");
        requireTable("loca");
        requireTable("cmap");

        var head = requireTable("head");
        var hhea = requireTable("hhea");
        var maxp = requireTable("maxp");

        // 这些度量会进入 FontMetrics，同时 loca/glyph 坐标转换也依赖它们。
        this.unitsPerEm = u16(head.offset + 18);
        this.indexToLocFormat = i16(head.offset + 50);
        this.ascent = i16(hhea.offset + 4);
        this.descent = i16(hhea.offset + 6);
        this.lineGap = i16(hhea.offset + 8);
        this.advanceWidthMax = u16(hhea.offset + 10);
        this.numGlyphs = u16(maxp.offset + 4);
        this.loca = readLoca();
    }

    /**
     * 读取 TTF 字体对象并转换为 SVG glyph 列表。
     *
     * <p>遍历 cmap 中的每个字符映射，将对应的 glyph 轮廓转换为 SVG 字符串。
     *
     * @return SVG glyph 列表
     */
    List<SvgGlyph> readSvgGlyphs() {
        var cmap = readCmap();
        List<SvgGlyph> glyphs = new ArrayList<>();
        // viewBox 使用字体度量拼出；坐标本身由 toPath() 中的 y 轴翻转保证。
        int svgWidth = Math.max(1, advanceWidthMax);
        int svgHeight = Math.max(1, ascent - descent);
        // cmap 可能包含多个 Unicode 码点映射到同一个 glyph，这里每个 codePoint 都生成独立输出项。
        cmap.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> {
                    int codePoint = entry.getKey();
                    int glyphIndex = entry.getValue();
                    if (glyphIndex <= 0 || numGlyphs <= glyphIndex) {
                        return;
                    }

                    // 同一个 glyphIndex 可被重复读取；读取阶段已有缓存。
                    var contours = readGlyph(glyphIndex);
                    if (contours.isEmpty()) {
                        return;
                    }

                    // 名称使用 uniXXXX 格式，真实字体映射仍以 Unicode codePoint 为准。
                    var path = toPath(contours);
                    var name = "uni%04X".formatted(codePoint);
                    var svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 %d %d\"><path d=\"%s\"/></svg>"
                            .formatted(svgWidth, svgHeight, path);
                    glyphs.add(new SvgGlyph(name, codePoint, path, svg));
                });
        // 对外返回不可变列表，避免生成链路中的模型对象被拼装过程修改。
        return List.copyOf(glyphs);
    }

    /**
     * 读取 TTF 字体对象并转换为 FontInfo 对象。
     *
     * <p>该方法组合 metadata、metrics、characters、SVG glyph 四个子视图，形成完整快照。
     *
     * @return 字体解析结果对象
     */
    FontInfo readFontInfo() {
        return new FontInfo(readMetadata(), readMetrics(), readCharacters(), readSvgGlyphs());
    }

    /**
     * 读取 TTF 字体对象并转换为 FontMetadata 对象。
     *
     * <p>优先使用 name 表的主家族与样式（name 1/2），缺失时回退到 typographic family/subfamily（name 16/17），
     * 再缺失时回退到默认值。OS/2 缺失时相关字段使用默认值。
     *
     * @return 字体元数据对象
     */
    FontMetadata readMetadata() {
        Map<Integer, String> names = readNameRecords();

        // OS/2 缺失时使用默认值，保留可读取的 name 表元数据而不是直接失败。
        var os2 = tables.get("OS/2");

        var weightClass = os2 == null ? 400 : u16(os2.offset + 4);
        var widthClass = os2 == null ? 5 : u16(os2.offset + 6);
        var fsType = os2 == null ? 0 : u16(os2.offset + 8);
        var vendorId = os2 == null ? "    " : TtfUtil.readTag(font, os2.offset + 58);

        // 家族和样式始终有可用值。
        var family = name(names, 1, name(names, 16, "TimiIcon"));
        var subfamily = name(names, 2, name(names, 17, "Regular"));

        // 字段名优先保持 OpenType/name 表语义。
        FontMetadata metadata = new FontMetadata();
        metadata.setFamily(family);
        metadata.setSubfamily(subfamily);
        metadata.setFullName(name(names, 4, family + " " + subfamily));
        metadata.setPostScriptName(name(names, 6, family.replaceAll("[^A-Za-z0-9]", "")));
        metadata.setUniqueIdentifier(name(names, 3, null));
        metadata.setVersion(name(names, 5, "Version 1.000"));
        metadata.setCopyright(name(names, 0, null));
        metadata.setTrademark(name(names, 7, null));
        metadata.setManufacturer(name(names, 8, null));
        metadata.setDesigner(name(names, 9, null));
        metadata.setDescription(name(names, 10, null));
        metadata.setVendorUrl(name(names, 11, null));
        metadata.setDesignerUrl(name(names, 12, null));
        metadata.setLicense(name(names, 13, null));
        metadata.setLicenseUrl(name(names, 14, null));
        metadata.setVendorId(vendorId);
        metadata.setWeightClass(weightClass);
        metadata.setWidthClass(widthClass);
        metadata.setEmbeddingRestrictions(FontEmbeddingRestrictions.of(fsType));
        return metadata;
    }

    /**
     * 读取 TTF 字体对象并转换为 FontMetrics 对象。
     *
     * <p>head 表是必须存在的核心表；缺失会导致后续 loca、unitsPerEm 等计算无法成立，因此保持强校验。
     *
     * @return 字体度量对象
     */
    FontMetrics readMetrics() {
        var head = requireTable("head");
        return new FontMetrics(
                unitsPerEm,
                ascent,
                descent,
                lineGap,
                advanceWidthMax,
                i16(head.offset + 36),
                i16(head.offset + 38),
                i16(head.offset + 40),
                i16(head.offset + 42),
                numGlyphs,
                indexToLocFormat
        );
    }

    /**
     * 读取 TTF 字体对象并转换为 CharacterMapping 列表。
     *
     * <p>同时支持 cmap format 4（BMP）和 format 12（完整 Unicode），优先级为：
     * Windows Unicode full repertoire（format 12）> Windows BMP（format 4）> 其他格式。
     * 相同码点仅保留优先级最高的映射，确保同一字符每次读取结果稳定。
     *
     * @return 按码点升序排列的字符映射对象列表
     */
    List<CharacterMapping> readCharacters() {
        var cmap = requireTable("cmap");
        var tableCount = u16(cmap.offset + 2);
        List<CmapSubtable> candidates = new ArrayList<>();
        // 一个字体可能同时包含多个 cmap 子表，例如 Windows/BMP、Windows/Full、Format12/4。
        // readCharacters 保留完整候选映射，后续优先级由 rank() 决定。
        for (int i = 0; i < tableCount; i++) {
            var record = cmap.offset + 4 + i * 8;
            var platform = u16(record);
            var encoding = u16(record + 2);
            var offset = cmap.offset + u32(record + 4);
            var format = u16(offset);
            if (format == 4 || format == 12) {
                candidates.add(new TtfReader.CmapSubtable(platform, encoding, format, offset));
            }
        }
        // rank 越小优先级越高：优先 Windows Unicode full，再 BMP，保证同一字体多 cmap 时结果稳定。
        candidates.sort(java.util.Comparator.comparingInt(TtfReader.CmapSubtable::rank));
        Map<Integer, CharacterMapping> result = new LinkedHashMap<>();
        for (var subtable : candidates) {
            // format 12 提供 full Unicode；format 4 通常作为 BMP fallback。
            var mappings = subtable.getFormat() == 12 ? readCmap12(subtable.getOffset()) : readCmap4(subtable.getOffset());
            for (var entry : mappings.entrySet()) {
                // putIfAbsent 保留高优先级 subtable 的结果，后续低优先级 subtable 不覆盖已存在码点。
                result.putIfAbsent(entry.getKey(), new CharacterMapping(
                        entry.getKey(),
                        entry.getValue(),
                        subtable.getPlatform(),
                        subtable.getEncoding(),
                        subtable.getFormat()
                ));
            }
        }
        return result.values().stream().sorted(java.util.Comparator.comparingInt(CharacterMapping::getCodePoint)).toList();
    }

    /**
     * 读取 sfnt 表目录并拒绝当前工具明确不支持的 CFF/OpenType PS outline。
     *
     * <p>目录项记录的是表在字体文件中的绝对偏移和长度，所以后续所有表类读取都基于这里建立的 tables 索引。
     */
    private void readDirectory() {
        var tableCount = (u16(4));

        // sfnt 表目录每项 16 字节，顺序为 tag、checksum、offset、length。
        for (int i = 0; i < tableCount; i++) {
            int index = 12 + i * 16;
            var tag = TtfUtil.readTag(font, index);
            var offset = u32(index + 8);
            var length = u32(index + 12);
            if (offset < 0 || length < 0 || (font.length < offset + length)) {
                throw new IllegalArgumentException("invalid TTF table: " + tag);
            }
            tables.put(tag, new TtfReader.Table(offset, length));
        }

        // 当前实现只解析 TrueType glyf/quadratic outline；CFF 字体没有 glyf/loca，提前失败比返回空 SVG 更明确。
        if (tables.containsKey("CFF ") || tables.containsKey("CFF2")) {
            throw new IllegalArgumentException("CFF/OpenType PS outlines are not supported");
        }
    }

    /**
     * 获取必需表；缺表时显式失败，避免后续在数组越界或空指针处暴露成不可读错误。
     *
     * @param tag sfnt 表标签，例如 {@code glyf}、{@code head}
     * @return 已登记的表位置
     */
    private TtfReader.Table requireTable(String tag) {
        Table table = tables.get(tag);
        if (table == null) {
            throw new IllegalArgumentException("missing TTF table: " + tag);
        }
        return table;
    }

    /**
     * 按 head.indexToLocFormat 展开 loca，统一得到每个 glyph 在 glyf 表中的起止偏移。
     *
     * <p>short loca 存储的是偏移的一半，long loca 存储绝对偏移；长度为 numGlyphs + 1。
     *
     * @return glyphIndex 到 glyf 偏移的展开数组
     */
    private int[] readLoca() {
        var table = requireTable("loca");
        int requiredLength = indexToLocFormat == 0 ? (numGlyphs + 1) * 2 : (numGlyphs + 1) * 4;
        if (table.length < requiredLength) {
            throw new IllegalArgumentException("invalid loca table length");
        }
        var offsets = new int[numGlyphs + 1];
        for (int i = 0; i <= numGlyphs; i++) {
            offsets[i] = indexToLocFormat == 0
                    ? u16(table.offset + i * 2) * 2
                    : u32(table.offset + i * 4);
        }
        return offsets;
    }

    /**
     * 返回 Unicode 码点到 glyph index 的映射。
     *
     * <p>readCharacters 保留完整候选；这里基于其结果返回码点到 glyphIndex 的轻量视图，无映射时失败。
     *
     * @return Unicode 码点到 glyph index 的有序映射
     */
    private Map<Integer, Integer> readCmap() {
        Map<Integer, Integer> result = new LinkedHashMap<>();
        for (var mapping : readCharacters()) {
            result.put(mapping.getCodePoint(), mapping.getGlyphIndex());
        }
        if (result.isEmpty()) {
            throw new IllegalArgumentException("no supported cmap subtable found");
        }
        return result;
    }

    /**
     * 读取 OpenType name 表中的所有记录，按字体名 ID 索引。
     *
     * <p>选择原则：
     * 1. 优先使用 Windows/US-English（平台编码组合）的字体名字段；
     * 2. 其他平台/语言按 nameRank 作为备选值（同优先级时第一个遇到的非空值生效）；
     * 3. 根据平台转换编码：UTF-16BE / x-MacRoman（失败时 ISO-8859-1）/ UTF-8。
     *
     * @return 字体名 ID 到字符串的映射表
     */
    private Map<Integer, String> readNameRecords() {
        var name = tables.get("name");
        if (name == null) {
            return Map.of();
        }
        var count = u16(name.offset + 2);
        var stringOffset = name.offset + u16(name.offset + 4);
        Map<Integer, NameCandidate> candidates = new LinkedHashMap<>();

        // OpenType name 表同一 ID 可能有多语言/多平台记录；同名 ID 仅保留最优候选。
        for (int i = 0; i < count; i++) {
            int record = name.offset + 6 + i * 12;
            int platform = u16(record);
            int encoding = u16(record + 2);
            int language = u16(record + 4);
            int id = u16(record + 6);
            int length = u16(record + 8);
            int offset = stringOffset + u16(record + 10);
            if (offset < 0 || font.length < offset + length) {
                continue;
            }
            var value = decodeName(platform, encoding, offset, length);
            if (value.isBlank()) {
                continue;
            }

            // 对同一个 ID 不简单采用第一条：名称表常同时存在 Windows 英文、Mac/Unicode 或其他语言记录。
            var candidate = new NameCandidate(value, nameRank(platform, encoding, language));
            var existing = candidates.get(id);
            if (existing == null || candidate.getRank() < existing.getRank()) {
                candidates.put(id, candidate);
            }
        }
        Map<Integer, String> result = new LinkedHashMap<>();
        candidates.forEach((id, candidate) -> result.put(id, candidate.getValue()));
        return result;
    }

    /**
     * 把 name 表中的原始字节解码成字符串。
     *
     * @param platform name 记录平台 ID
     * @param encoding name 记录平台编码 ID
     * @param offset 字符串偏移
     * @param length 字符串长度
     * @return 解码后的文本
     */
    private String decodeName(int platform, int encoding, int offset, int length) {
        // name 表字符串编码由 platformId 决定，常见 Windows 字体为 UTF-16BE，Mac 字体为 MacRoman。
        if (platform == 0 || platform == 3) {
            return new String(font, offset, length, StandardCharsets.UTF_16BE).trim();
        }
        if (platform == 1) {
            try {
                return new String(font, offset, length, java.nio.charset.Charset.forName("x-MacRoman")).trim();
            } catch (RuntimeException ignored) {
                return new String(font, offset, length, StandardCharsets.ISO_8859_1).trim();
            }
        }
        return new String(font, offset, length, StandardCharsets.UTF_8).trim();
    }

    /**
     * 给 name 表记录计算优先级，规则为 Windows English > Windows 其他 > Unicode > 其他平台。
     * rank 值越小表示优先级越高。
     *
     * @param platform 平台 ID
     * @param encoding 编码 ID
     * @param language 语言 ID
     * @return name 记录的优先级
     */
    private int nameRank(int platform, int encoding, int language) {
        if (platform == 3 && (encoding == 1 || encoding == 10) && language == 1033) {
            return 0;
        }
        if (platform == 3) {
            return 1;
        }
        if (platform == 0) {
            return 2;
        }
        return 3;
    }

    /**
     * 返回指定元数据名称；name 表缺失或为空白时返回调用方给出的兜底值。
     *
     * @param names name 表记录
     * @param id 名称 ID
     * @param fallback 缺失时的兜底值
     * @return 有效名称或兜底值
     */
    private String name(Map<Integer, String> names, int id, String fallback) {
        var value = names.get(id);
        return value == null || value.isBlank() ? fallback : value;
    }

    /**
     * 解析 cmap format 4。
     *
     * <p>format 4 使用 segment（分段）数组描述 BMP 码点映射，包含 endCode、startCode、
     * idDelta 和 idRangeOffset 四个并行数组。支持 idRangeOffset == 0（直接算术运算）
     * 和间接查找两种模式。忽略 0xFFFF 哨兵分段。
     *
     * @param offset cmap subtable 起始偏移
     * @return 码点到 glyph index 映射
     */
    private Map<Integer, Integer> readCmap4(int offset) {
        Map<Integer, Integer> result = new LinkedHashMap<>();
        var segCount = u16(offset + 6) / 2;
        var endCodes = offset + 14;
        var startCodes = endCodes + segCount * 2 + 2;
        var idDeltas = startCodes + segCount * 2;
        var idRangeOffsets = idDeltas + segCount * 2;
        for (int i = 0; i < segCount; i++) {
            var end = u16(endCodes + i * 2);
            var start = u16(startCodes + i * 2);
            var delta = i16(idDeltas + i * 2);
            var rangeOffset = u16(idRangeOffsets + i * 2);
            if (start == 0xFFFF && end == 0xFFFF) {
                continue;
            }
            for (var codePoint = start; codePoint <= end; codePoint++) {
                int glyphIndex;
                // idRangeOffset 为 0 时直接用 idDelta 算术映射；非 0 是 OpenType cmap 的间接查表方式。
                if (rangeOffset == 0) {
                    glyphIndex = (codePoint + delta) & 0xFFFF;
                } else {
                    var glyphOffset = idRangeOffsets + i * 2 + rangeOffset + (codePoint - start) * 2;
                    glyphIndex = u16(glyphOffset);
                    if (glyphIndex != 0) {
                        glyphIndex = (glyphIndex + delta) & 0xFFFF;
                    }
                }
                if (glyphIndex != 0) {
                    result.put(codePoint, glyphIndex);
                }
            }
        }
        return result;
    }

    /**
     * 解析 cmap format 12。
     *
     * <p>format 12 以分组（group）形式记录连续码点到 glyph index 的映射，天然支持
     * 完整 Unicode 码点范围（包括 BMP 之外的码点）。
     *
     * @param offset cmap subtable 起始偏移
     * @return 码点到 glyph index 映射
     */
    private Map<Integer, Integer> readCmap12(int offset) {
        Map<Integer, Integer> result = new LinkedHashMap<>();
        var groupCount = u32Long(offset + 12);
        if (groupCount > (font.length - (long) offset - 16) / 12) {
            throw new IllegalArgumentException("invalid cmap format 12 group count");
        }
        // group 按 startCharCode 升序且互不重叠；next 记录已覆盖到的下一个码点，码点上限为 Unicode 最大值。
        long next = 0;
        for (int i = 0; i < groupCount; i++) {
            var group = offset + 16 + i * 12;
            var start = u32Long(group);
            var end = Math.min(u32Long(group + 4), (long) Character.MAX_CODE_POINT);
            var glyphStart = u32Long(group + 8);
            for (var codePoint = Math.max(start, next); codePoint <= end; codePoint++) {
                if (Character.isValidCodePoint((int) codePoint)) {
                    result.put((int) codePoint, (int) (glyphStart + codePoint - start));
                }
            }
            next = Math.max(next, end + 1);
        }
        return result;
    }

    /**
     * 读取指定 glyph 的所有轮廓点及其 control point 标志。
     *
     * <p>glyf 表中每个 glyph 既可以是 simple glyph（自身定义轮廓），也可以是 composite glyph
     * （由多个子 glyph 变换组合而成）。读取逻辑根据轮廓数量的符号判别两者。
     * 同一 glyphIndex 的结果通过 glyphCache 缓存，避免重复解析。
     *
     * @param glyphIndex glyph index
     * @return 该 glyph 的所有轮廓，每个轮廓是一组 on/off curve 点
     */
    private List<List<GlyphPoint>> readGlyph(int glyphIndex) {
        var cached = glyphCache.get(glyphIndex);
        if (cached != null) {
            return cached;
        }
        // loca 已在构造时按 head.indexToLocFormat 展开为字节偏移。
        if (glyphIndex < 0 || numGlyphs <= glyphIndex || loca[glyphIndex] == loca[glyphIndex + 1]) {
            // 空 glyph 常见于空白字符；返回空轮廓让外层跳过输出，而不是生成无效 SVG。
            return List.of();
        }
        var glyf = requireTable("glyf");
        if (loca[glyphIndex] < 0 || loca[glyphIndex + 1] < loca[glyphIndex] || (glyf.length < loca[glyphIndex + 1])) {
            throw new IllegalArgumentException("invalid glyph loca range");
        }
        var offset = glyf.offset + loca[glyphIndex];
        // glyf 头中 contour count 的符号决定 simple/composite：负数代表 composite glyph。
        var contourCount = i16(offset);
        var contours = contourCount >= 0
                ? readSimpleGlyph(offset, contourCount)
                : readCompoundGlyph(offset, new ArrayList<>());
        glyphCache.put(glyphIndex, contours);
        return contours;
    }

    /**
     * 读取 simple glyph 的轮廓和点数据。
     *
     * <p>解析流程：endPointsOfContours → flags（含 repeat）→ X 坐标 delta → Y 坐标 delta。
     * 同时记录每个点是否为 on-curve（外形点）。
     *
     * @param offset glyph 起始地址
     * @param contourCount 轮廓数
     * @return 每个轮廓的点序列列表
     */
    private List<List<GlyphPoint>> readSimpleGlyph(int offset, int contourCount) {
        if (contourCount == 0) {
            return List.of();
        }
        int p = offset + 10;
        var endPoints = new int[contourCount];
        for (int i = 0; i < contourCount; i++) {
            endPoints[i] = u16(p);
            p += 2;
        }
        var pointCount = endPoints[contourCount - 1] + 1;
        var instructionLength = u16(p);
        p += 2 + instructionLength;

        // flags 用于决定每个 point 的 on/off 曲线类型以及坐标字段的字节宽度。
        var flags = new int[pointCount];
        for (int i = 0; i < pointCount; i++) {
            var flag = u8(p++);
            flags[i] = flag;
            if ((flag & 0x08) != 0) {
                var repeat = u8(p++);
                for (int j = 0; j < repeat; j++) {
                    if (i + 1 >= pointCount) {
                        throw new IllegalArgumentException("invalid glyph flags repeat");
                    }
                    flags[++i] = flag;
                }
            }
        }

        // glyf 坐标是相对 x/y 增量，需要按 flags 选择 1 字节或 2 字节读取并累计成绝对坐标。
        var xs = readCoordinates(flags, true, p);
        p += coordinateByteLength(flags, true);
        var ys = readCoordinates(flags, false, p);

        List<GlyphPoint> points = new ArrayList<>();
        for (int i = 0; i < pointCount; i++) {
            points.add(new GlyphPoint(xs[i], ys[i], (flags[i] & 0x0001) != 0));
        }

        // endPoints 标记每个轮廓的最后一个点下标，用它把扁平 point 数组切回轮廓。
        List<List<GlyphPoint>> contours = new ArrayList<>();
        int start = 0;
        for (var endPoint : endPoints) {
            contours.add(List.copyOf(points.subList(start, endPoint + 1)));
            start = endPoint + 1;
        }
        return List.copyOf(contours);
    }

    /**
     * 读取 flags 编码的坐标列。
     *
     * <p>短坐标由 bit1（X 轴）或 bit2（Y 轴）指定，占 1 字节；此时 bit4（X 轴）或 bit5（Y 轴）为 1 表示正方向，
     * 为 0 表示负方向。非短坐标时 bit4/bit5 为 1 表示与上一点相同（增量为 0），为 0 表示读取 16-bit 有符号增量。
     *
     * @param flags 坐标 flags 数组
     * @param xAxis true 读取 X 轴坐标，false 读取 Y 轴坐标
     * @param offset 坐标数据在字体字节数组中的起始位置
     * @return 每个点在该轴上的绝对坐标值
     */
    private int[] readCoordinates(int[] flags, boolean xAxis, int offset) {
        // X/Y 的标志位不同：bit1/bit4 控制 X，bit2/bit5 控制 Y；该方法只读取当前轴并返回前缀累加后的绝对坐标。
        var shortFlag = xAxis ? 0x0002 : 0x0004;
        var sameOrPositiveFlag = xAxis ? 0x0010 : 0x0020;
        var values = new int[flags.length];
        int p = offset;
        int current = 0;
        for (int i = 0; i < flags.length; i++) {
            int delta;
            if ((flags[i] & shortFlag) != 0) {
                delta = u8(p++);
                if ((flags[i] & sameOrPositiveFlag) == 0) {
                    delta = -delta;
                }
            } else if ((flags[i] & sameOrPositiveFlag) != 0) {
                delta = 0;
            } else {
                delta = i16(p);
                p += 2;
            }
            current += delta;
            values[i] = current;
        }
        return values;
    }

    /**
     * 计算指定轴坐标字段占用的字节数。
     *
     * <p>坐标数据的字节宽度取决于 flags bit1/bit4（X 轴）或 bit2/bit5（Y 轴）。
     *
     * @param flags 坐标 flags 数组
     * @param xAxis true 计算 X 轴字节数，false 计算 Y 轴字节数
     * @return 坐标字段总字节数
     */
    private int coordinateByteLength(int[] flags, boolean xAxis) {
        var shortFlag = xAxis ? 0x0002 : 0x0004;
        var sameFlag = xAxis ? 0x0010 : 0x0020;
        var length = 0;
        for (var flag : flags) {
            if ((flag & shortFlag) != 0) {
                length++;
            } else if ((flag & sameFlag) == 0) {
                length += 2;
            }
        }
        return length;
    }

    /**
     * 读取 composite glyph 的组件 glyph、变换参数以及组件轮廓。
     *
     * <p>composite glyph 通过 arg/flag 描述每个组件的偏移和变换矩阵（缩放、旋转、斜切）。
     * 每个组件递归调用 readGlyphComponent 获取其轮廓，然后将变换应用到坐标上。
     * stack 用于检测循环引用，防止恶意或损坏字体导致栈溢出。
     *
     * @param offset composite glyph 起始地址
     * @param stack 当前组件引用层级的栈，用于循环检测
     * @return 组件展开后的轮廓列表
     */
    private List<List<GlyphPoint>> readCompoundGlyph(int offset, List<Integer> stack) {
        // composite glyph 组件可能递归引用；stack 用于发现循环引用，避免栈溢出或无限递归。
        if (stack.contains(offset)) {
            throw new IllegalArgumentException("compound glyph reference cycle detected");
        }
        stack.add(offset);
        List<List<GlyphPoint>> contours = new ArrayList<>();
        int p = offset + 10;
        int flags;
        do {
            flags = u16(p);
            var glyphIndex = u16(p + 2);
            p += 4;

            // ARGS_ARE_XY_VALUES 时 arg1/arg2 是 x/y 偏移；ARG_1_AND_2_ARE_WORDS 决定它们是 16-bit 还是 8-bit。
            int arg1;
            int arg2;
            if ((flags & TtfReader.ARG_1_AND_2_ARE_WORDS) != 0) {
                arg1 = i16(p);
                arg2 = i16(p + 2);
                p += 4;
            } else {
                arg1 = (byte) u8(p);
                arg2 = (byte) u8(p + 1);
                p += 2;
            }
            int dx = (flags & ARGS_ARE_XY_VALUES) != 0 ? arg1 : 0;
            int dy = (flags & ARGS_ARE_XY_VALUES) != 0 ? arg2 : 0;
            double xx = 1.0;
            double xy = 0.0;
            double yx = 0.0;
            double yy = 1.0;

            // glyf 组件变换只保留 SVG 输出需要的平面线性变换；2.14 fixed 数值先转换成 double 再应用。
            if ((flags & WE_HAVE_A_SCALE) != 0) {
                yy = xx = fixed2Dot14(p);
                p += 2;
            } else if ((flags & WE_HAVE_AN_X_AND_Y_SCALE) != 0) {
                xx = fixed2Dot14(p);
                yy = fixed2Dot14(p + 2);
                p += 4;
            } else if ((flags & WE_HAVE_A_TWO_BY_TWO) != 0) {
                xx = fixed2Dot14(p);
                yx = fixed2Dot14(p + 2);
                xy = fixed2Dot14(p + 4);
                yy = fixed2Dot14(p + 6);
                p += 8;
            }
            for (var contour : readGlyphComponent(glyphIndex, stack)) {
                List<GlyphPoint> transformed = new ArrayList<>();
                for (var point : contour) {
                    transformed.add(point.transform(xx, xy, yx, yy, dx, dy));
                }
                contours.add(List.copyOf(transformed));
            }
        } while ((flags & MORE_COMPONENTS) != 0);
        if ((flags & WE_HAVE_INSTRUCTIONS) != 0) {
            var instructionLength = u16(p);
            p += 2 + instructionLength;
        }
        stack.removeLast();
        return List.copyOf(contours);
    }

    /**
     * 根据组件记录类型读取簡单 glyph 或复合 glyph。
     *
     * <p>如果组件本身是空 glyph（如空白字符），返回空轮廓列表。否则根据轮廓数正负判断是简单还是复合。
     *
     * @param glyphIndex 组件 glyph index
     * @param stack 组件递归栈
     * @return 组件轮廓列表
     */
    private List<List<GlyphPoint>> readGlyphComponent(int glyphIndex, List<Integer> stack) {
        if (glyphIndex < 0 || numGlyphs <= glyphIndex || loca[glyphIndex] == loca[glyphIndex + 1]) {
            return List.of();
        }
        var glyf = requireTable("glyf");
        if (loca[glyphIndex] < 0 || loca[glyphIndex + 1] < loca[glyphIndex] || (glyf.length < loca[glyphIndex + 1])) {
            throw new IllegalArgumentException("invalid glyph component loca range");
        }
        var offset = glyf.offset + loca[glyphIndex];

        // TrueType composite glyph 的组件同样由 glyf 头 contour count 判别，负数表示继续展开组件变换。
        var contourCount = i16(offset);
        return contourCount >= 0 ? readSimpleGlyph(offset, contourCount) : readCompoundGlyph(offset, stack);
    }

    /**
     * 将 glyph 轮廓点列表转换为 SVG path 字符串。
     *
     * <p>SVG 和 TrueType 的 Y 轴方向相反，这里用 ascent 翻转所有 y 坐标。
     * 处理 quadratic Bézier 曲线（连续 off-curve 点之间插入 midpoint）。
     * 输出格式：M ... L ... Q ... Z。
     *
     * @param contours 轮廓列表
     * @return SVG path 数据字符串
     */
    private String toPath(List<List<GlyphPoint>> contours) {
        StringBuilder path = new StringBuilder();
        for (var contour : contours) {
            var normalized = normalizeContour(contour);
            if (normalized.isEmpty()) {
                continue;
            }
            var start = normalized.getFirst();
            path.append('M').append(start.getX()).append(' ').append(svgY(start.getY()));
            for (int i = 1; i < normalized.size(); ) {
                var point = normalized.get(i);
                if (point.isOnCurve()) {
                    path.append('L').append(point.getX()).append(' ').append(svgY(point.getY()));
                    i++;
                    continue;
                }

                // TrueType wrapped curve：连续两个 off-curve 点之间有一个隐式 on-curve 中点，SVG 需要显式展开为 Q 指令。
                var next = normalized.get((i + 1) % normalized.size());
                var end = next.isOnCurve() ? next : midpoint(point, next);
                path.append('Q')
                        .append(point.getX()).append(' ').append(svgY(point.getY()))
                        .append(' ')
                        .append(end.getX()).append(' ').append(svgY(end.getY()));
                i += next.isOnCurve() ? 2 : 1;
            }
            path.append('Z');
        }
        return path.toString();
    }

    /**
     * 规范化轮廓点序列，确保轮廓以 on-curve 点开始。
     *
     * <p>TrueType 轮廓的起点可以是 off-curve 点，但 SVG M 必须以 on-curve 点开始。
     * 如果起点是 off-curve，需要用隐式 midpoint 或末尾的 on-curve 点补齐。
     *
     * @param contour 原始轮廓点序列
     * @return 规范化后的轮廓点序列（起点为 on-curve）
     */
    private List<GlyphPoint> normalizeContour(List<GlyphPoint> contour) {
        // TrueType 轮廓允许以 off-curve 点开头，但 SVG path 的 M 起点通常期望 on-curve。
        if (contour.isEmpty()) {
            return List.of();
        }
        var points = new ArrayList<GlyphPoint>(contour);
        var first = points.getFirst();
        var last = points.getLast();
        if (!first.isOnCurve()) {
            // 若首尾都是 off-curve，插入一个 on-curve midpoint 作为 SVG 起点；否则旋转数组让 on-curve 点成为起点。
            if (last.isOnCurve()) {
                points.addFirst(last);
                points.removeLast();
            } else {
                points.addFirst(midpoint(last, first));
            }
        }
        return points;
    }

    /**
     * 计算两个坐标点的中点，用于展开连续的 quadratic off-curve 点之间的隐式 on-curve 点。
     *
     * @param a 第一个坐标点
     * @param b 第二个坐标点
     * @return 中点
     */
    private GlyphPoint midpoint(GlyphPoint a, GlyphPoint b) {
        return new GlyphPoint((a.getX() + b.getX()) / 2, (a.getY() + b.getY()) / 2, true);
    }

    /**
     * 将 TrueType Y 轴坐标转换到 SVG Y 轴坐标。
     *
     * <p>TrueType 的 y 轴向上为正，SVG 的 y 轴向下为正。
     * 转换公式：svgY = ascent - fontY。ascent 作为基线参考，使所有字形坐标在 SVG 中可见。
     *
     * @param fontY TrueType 字体坐标系的 Y 坐标
     * @return 对应的 SVG Y 坐标
     */
    private int svgY(int fontY) {
        return ascent - fontY;
    }

    /**
     * 读取 OpenType F2Dot14 fixed 数值。
     *
     * <p>複合图标变换矩阵需要该格式，读取后转换成浮点数以便应用到 SVG path 坐标。
     *
     * @param offset F2Dot14 起始位置
     * @return 浮点矩阵值
     */
    private double fixed2Dot14(int offset) {
        return i16(offset) / 16384.0;
    }

    private int u8(int index) {
        return font[index] & 0xFF;
    }

    private int u16(int index) {
        return TtfUtil.readUInt16(font, index);
    }

    private int i16(int index) {
        return TtfUtil.readInt16(font, index);
    }

    private int u32(int index) {
        return TtfUtil.readUInt32(font, index);
    }

    private long u32Long(int index) {
        return TtfUtil.readUInt32Long(font, index);
    }

    /**
     * sfnt 表目录记录。
     *
     * <p>记录字体内某张表的起始偏移和字节长度，是所有表读取的基础索引。
     */
    @Data
    @AllArgsConstructor
    private static class Table {
        private int offset;
        private int length;
    }

    /**
     * cmap subtable 候选记录。
     *
     * <p>收集所有的 format 4 / format 12 候选，由 rank() 决定选用顺序。
     */
    @Data
    @AllArgsConstructor
    private static class CmapSubtable {
        private int platform;
        private int encoding;
        private int format;
        private int offset;

        /**
         * 计算 cmap subtable 优先级；数值越小优先级越高。
         *
         * <p>优先选择 full Unicode（format 12）而不是 BMP（format 4），
         * 同格式下仅区分 Windows 平台编码差异，保证同一字体多次读取结果稳定。
         *
         * @return 优先级值（越小越高）
         */
        int rank() {
            if (format == 12 && platform == 3 && encoding == 10) {
                return 0;
            }
            if (format == 4 && platform == 3 && encoding == 1) {
                return 1;
            }
            return format == 12 ? 2 : 3;
        }
    }

    /**
     * name 表候选项。
     *
     * <p>同一 nameID 可能有多平台记录，NameCandidate 持有值和优先级，
     * 在收集阶段只保留最优候选，避免最终变量值不稳定。
     */
    @Data
    @AllArgsConstructor
    private static class NameCandidate {
        private String value;
        private int rank;
    }
}
