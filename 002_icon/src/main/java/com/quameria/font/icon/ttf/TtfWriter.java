/*
 * Builds a complete TrueType font from the option settings and a list of outline glyphs. write()
 * encodes each outline and its glyf offset, renders ten tables into the tag-keyed map, lays them
 * out behind a table directory, and then patches head's checksum adjustment over the finished
 * bytes. A glyph's ID is its position in the list. The first glyph gets no character mapping, and
 * every glyph advances one em.
 */
package com.quameria.font.icon.ttf;

import com.quameria.font.icon.model.FontMetadata;
import com.quameria.font.icon.model.IconFontOptions;
import com.quameria.font.icon.svg.Bounds;
import com.quameria.font.icon.svg.Glyph;
import com.quameria.font.icon.svg.GlyphPoint;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.quameria.font.icon.ttf.TtfUtil.align4;
import static com.quameria.font.icon.ttf.TtfUtil.checksum;
import static com.quameria.font.icon.ttf.TtfUtil.concatAligned;
import static com.quameria.font.icon.ttf.TtfUtil.highestPowerOfTwo;
import static com.quameria.font.icon.ttf.TtfUtil.tableOffset;
import static com.quameria.font.icon.ttf.TtfUtil.writeUInt32;

/**
 * TrueType 字体写入器。
 */
public final class TtfWriter {

    /**
     * The value patched into head is this constant minus the checksum of the whole font, assembled
     * while that field is still zero.
     */
    private static final long CHECKSUM_ADJUSTMENT = 0xb1b0afbaL;
    /**
     * Added to Unix epoch seconds so that the count starts from the epoch that head's timestamps
     * use.
     */
    private static final long MAC_EPOCH_OFFSET_SECONDS = 2082844800L;

    private final IconFontOptions options;
    private final List<Glyph> glyphs;
    /**
     * Filled by write() and read by assemble(), which sorts the tags itself, so insertion order
     * does not affect the layout.
     */
    private final Map<String, byte[]> tables = new LinkedHashMap<>();

    public TtfWriter(IconFontOptions options, List<Glyph> glyphs) {
        this.options = options;
        this.glyphs = glyphs;
    }

    public byte[] write() {
        List<byte[]> glyphBodies = new ArrayList<>();
        List<Integer> offsets = new ArrayList<>();
        Bounds bounds = Bounds.empty();
        int offset = 0;
        for (Glyph glyph : this.glyphs) {
            offsets.add(offset);
            byte[] body = glyf(glyph);
            glyphBodies.add(body);
            // Advances by the padded length because concatAligned pads each body to four bytes the
            // same way: bodies of 10 and 8 bytes start at 0 and 12 and end at 20.
            offset += align4(body.length);
            bounds = bounds.merge(glyph);
        }
        // The closing offset marks where the last glyph ends, so loca gets one entry more than
        // there are glyphs.
        offsets.add(offset);

        this.tables.put("cmap", cmap());
        this.tables.put("glyf", concatAligned(glyphBodies));
        this.tables.put("head", head(bounds));
        this.tables.put("hhea", hhea());
        this.tables.put("hmtx", hmtx());
        this.tables.put("loca", loca(offsets));
        this.tables.put("maxp", maxp());
        this.tables.put("name", name());
        this.tables.put("OS/2", os2());
        this.tables.put("post", post());

        byte[] font = assemble();
        int headOffset = tableOffset(font, "head");
        // Must run after assembly because the adjustment covers every byte; the field 8 bytes into
        // head was written as zero, so the sum excludes it.
        writeUInt32(font, headOffset + 8, CHECKSUM_ADJUSTMENT - checksum(font));
        return font;
    }

    private byte[] assemble() {
        // String order lists the directory by ascending tag, with "OS/2" first because upper case
        // sorts before lower case.
        List<String> tags = this.tables.keySet().stream().sorted().toList();
        int tableCount = tags.size();
        // Directory search fields: with 10 tables the largest power of two is 8, so searchRange is
        // 128, entrySelector is 3 and rangeShift is 160 - 128 = 32.
        int searchRange = 16 * highestPowerOfTwo(tableCount);
        int entrySelector = (int) (Math.log(highestPowerOfTwo(tableCount)) / Math.log(2));
        int rangeShift = tableCount * 16 - searchRange;

        FontBuffer out = new FontBuffer();
        out.u32(0x00010000L);
        out.u16(tableCount);
        out.u16(searchRange);
        out.u16(entrySelector);
        out.u16(rangeShift);

        // Table data starts after the 12-byte header and 16 bytes per directory record; offsets
        // advance by padded lengths, matching the pad4 calls below.
        int tableOffset = 12 + tableCount * 16;
        Map<String, Integer> offsets = new LinkedHashMap<>();
        for (String tag : tags) {
            offsets.put(tag, tableOffset);
            tableOffset += align4(this.tables.get(tag).length);
        }

        for (String tag : tags) {
            byte[] table = this.tables.get(tag);
            out.tag(tag);
            out.u32(checksum(table));
            out.u32(offsets.get(tag));
            // The recorded length excludes padding, while the offsets above include it.
            out.u32(table.length);
        }
        for (String tag : tags) {
            out.bytes(this.tables.get(tag));
            out.pad4();
        }
        return out.bytes();
    }

    private byte[] cmap() {
        // Skipping the first glyph leaves it unmapped; sorting by code point and then by name
        // gives ascending segments and groups.
        List<Glyph> all = this.glyphs.stream()
                .skip(1L)
                .sorted(Comparator.comparingInt(Glyph::getCodePoint).thenComparing(Glyph::getName))
                .toList();
        List<Glyph> bmp = all.stream()
                .filter(glyph -> glyph.getCodePoint() <= 0xffff)
                .toList();

        byte[] format4 = cmapFormat4(bmp);
        // Format 12 is added only when a code point lies above 0xFFFF, and it then covers every
        // mapped glyph.
        byte[] format12 = all.stream().anyMatch(glyph -> 0xffff < glyph.getCodePoint()) ? cmapFormat12(all) : null;
        int records = format12 == null ? 1 : 2;

        FontBuffer out = new FontBuffer();
        // Encoding record 3/1 points at the format 4 subtable right after the records, and 3/10
        // points at format 12 after that; with two records, format 4 starts at 4 + 16 = 20.
        out.u16(0);
        out.u16(records);
        out.u16(3);
        out.u16(1);
        out.u32(4 + records * 8L);
        if (format12 != null) {
            out.u16(3);
            out.u16(10);
            out.u32(4 + records * 8L + format4.length);
        }
        out.bytes(format4);
        if (format12 != null) {
            out.bytes(format12);
        }
        return out.bytes();
    }

    private byte[] cmapFormat4(List<Glyph> mapped) {
        // Each glyph gets a segment holding one code, plus the closing 0xFFFF segment; 4 glyphs
        // give segCount 5, searchRange 8, entrySelector 2 and rangeShift 2.
        int segCount = mapped.size() + 1;
        int searchRange = 2 * highestPowerOfTwo(segCount);
        int entrySelector = (int) (Math.log(highestPowerOfTwo(segCount)) / Math.log(2));
        int rangeShift = segCount * 2 - searchRange;

        FontBuffer format = new FontBuffer();
        format.u16(4);
        // The length is 16 bytes of fixed fields plus four arrays of segCount 16-bit values; the
        // zero that follows is the language.
        format.u16(16 + segCount * 8);
        format.u16(0);
        format.u16(segCount * 2);
        format.u16(searchRange);
        format.u16(entrySelector);
        format.u16(rangeShift);

        for (Glyph glyph : mapped) {
            format.u16(glyph.getCodePoint());
        }
        format.u16(0xffff);
        format.u16(0);
        for (Glyph glyph : mapped) {
            format.u16(glyph.getCodePoint());
        }
        format.u16(0xffff);

        for (int i = 0; i < mapped.size(); i++) {
            // codePoint + delta wraps modulo 65536 to the glyph ID: 0xE001 at ID 3 gets 0x2002,
            // and 0x10003 wraps to 3; the closing segment's delta of 1 wraps 0xFFFF to 0.
            format.u16((glyphIndex(mapped.get(i)) - mapped.get(i).getCodePoint()) & 0xffff);
        }
        format.u16(1);

        // Zero idRangeOffsets make lookups use the delta alone.
        for (int i = 0; i < segCount; i++) {
            format.u16(0);
        }
        return format.bytes();
    }

    private byte[] cmapFormat12(List<Glyph> mapped) {
        FontBuffer out = new FontBuffer();
        out.u16(12);
        out.u16(0);
        // Each group covers one code point mapped to its glyph ID; the length is 16 header bytes
        // plus 12 per group.
        out.u32(16L + mapped.size() * 12L);
        out.u32(0L);
        out.u32(mapped.size());
        for (Glyph glyph : mapped) {
            out.u32(glyph.getCodePoint());
            out.u32(glyph.getCodePoint());
            out.u32(glyphIndex(glyph));
        }
        return out.bytes();
    }

    private int glyphIndex(Glyph glyph) {
        // List.indexOf gives the position of the first equal element, which is the same ID that
        // loca, hmtx and cmap use.
        return this.glyphs.indexOf(glyph);
    }

    private byte[] glyf(Glyph glyph) {
        FontBuffer out = new FontBuffer();
        Bounds bounds = Bounds.of(glyph.getContours());

        out.i16(glyph.getContours().size());
        out.i16(bounds.getXMin());
        out.i16(bounds.getYMin());
        out.i16(bounds.getXMax());
        out.i16(bounds.getYMax());

        int pointCount = 0;
        for (List<GlyphPoint> contour : glyph.getContours()) {
            pointCount += contour.size();
            // End points are cumulative indices: contours of 4 and 3 points give 3 and 6.
            out.u16(pointCount - 1);
        }
        out.u16(0);

        writeFlags(out, glyph);
        writeCoordinateDeltas(out, glyph, true);
        writeCoordinateDeltas(out, glyph, false);
        return out.bytes();
    }

    private void writeFlags(FontBuffer out, Glyph glyph) {
        for (List<GlyphPoint> contour : glyph.getContours()) {
            for (GlyphPoint point : contour) {
                // Only the on-curve bit is set, with no short or repeat bits, so every coordinate
                // takes a full 16-bit delta.
                out.u8(point.isOnCurve() ? 0x01 : 0x00);
            }
        }
    }

    private void writeCoordinateDeltas(FontBuffer out, Glyph glyph, boolean xAxis) {
        // Each coordinate is relative to the previous point, carried across contours and starting
        // from 0: X values 10, 30, 25 are written as 10, 20, -5.
        int last = 0;
        for (List<GlyphPoint> contour : glyph.getContours()) {
            for (GlyphPoint point : contour) {
                int value = xAxis ? point.getX() : point.getY();
                out.i16(value - last);
                last = value;
            }
        }
    }

    private byte[] head(Bounds bounds) {
        long now = Instant.now().getEpochSecond() + MAC_EPOCH_OFFSET_SECONDS;
        FontBuffer out = new FontBuffer();
        // Version and revision 1.0, then the checksum adjustment left at zero until write()
        // patches it, then the head magic number.
        out.u32(0x00010000L);
        out.u32(0x00010000L);
        out.u32(0L);
        out.u32(0x5f0f3cf5L);
        out.u16(3);
        out.u16(this.options.getUnitsPerEm());
        out.u64(now);
        out.u64(now);
        out.i16(bounds.getXMin());
        out.i16(bounds.getYMin());
        out.i16(bounds.getXMax());
        out.i16(bounds.getYMax());
        out.u16(0);
        out.u16(8);
        out.i16(2);
        // Index-to-location format 1 declares the long 32-bit offsets that loca() writes.
        out.i16(1);
        out.i16(0);
        return out.bytes();
    }

    private byte[] hhea() {
        // The minimum bearings and maximum extent are seeded from the first glyph rather than
        // zero; with no glyphs, all three stay 0.
        int minLeftSideBearing = 0;
        int minRightSideBearing = 0;
        int xMaxExtent = 0;
        boolean initialized = false;
        for (Glyph glyph : this.glyphs) {
            GlyphMetrics metrics = metrics(glyph);
            if (!initialized) {
                minLeftSideBearing = metrics.leftSideBearing();
                minRightSideBearing = metrics.rightSideBearing();
                xMaxExtent = metrics.xMaxExtent();
                initialized = true;
            } else {
                minLeftSideBearing = Math.min(minLeftSideBearing, metrics.leftSideBearing());
                minRightSideBearing = Math.min(minRightSideBearing, metrics.rightSideBearing());
                xMaxExtent = Math.max(xMaxExtent, metrics.xMaxExtent());
            }
        }

        FontBuffer out = new FontBuffer();
        out.u32(0x00010000L);
        out.i16(this.options.getAscent());
        out.i16(this.options.getDescent());
        out.i16(0);
        out.u16(advanceWidth());
        out.i16(minLeftSideBearing);
        out.i16(minRightSideBearing);
        out.i16(xMaxExtent);
        // The caret is vertical: rise 1 over run 0.
        out.i16(1);
        out.i16(0);
        for (int i = 0; i < 5; i++) {
            out.i16(0);
        }
        out.i16(0);
        // numberOfHMetrics covers every glyph, matching the one pair per glyph that hmtx writes.
        out.u16(this.glyphs.size());
        return out.bytes();
    }

    private byte[] hmtx() {
        FontBuffer out = new FontBuffer();
        for (Glyph glyph : this.glyphs) {
            GlyphMetrics metrics = metrics(glyph);
            out.u16(advanceWidth());
            out.i16(metrics.leftSideBearing());
        }
        return out.bytes();
    }

    private GlyphMetrics metrics(Glyph glyph) {
        // An empty outline counts as zero bearing and width; otherwise xMaxExtent is xMin + width
        // = xMax. With 1000 units per em and x from 50 to 900, the left bearing is 50, the extent
        // is 900 and the right bearing is 100.
        Bounds bounds = Bounds.of(glyph.getContours());
        int leftSideBearing = bounds.equals(Bounds.empty()) ? 0 : bounds.getXMin();
        int width = bounds.equals(Bounds.empty()) ? 0 : bounds.getXMax() - bounds.getXMin();
        int xMax = bounds.equals(Bounds.empty()) ? 0 : bounds.getXMax();
        int xMaxExtent = leftSideBearing + width;
        int rightSideBearing = advanceWidth() - xMaxExtent;
        return new GlyphMetrics(leftSideBearing, rightSideBearing, xMaxExtent);
    }

    private static final int ADVANCE_WIDTH_FACTOR = 1;

    /**
     * The factor of 1 makes every advance exactly one em.
     */
    private int advanceWidth() {
        return this.options.getUnitsPerEm() * ADVANCE_WIDTH_FACTOR;
    }

    private record GlyphMetrics(int leftSideBearing, int rightSideBearing, int xMaxExtent) {
    }

    private byte[] loca(List<Integer> offsets) {
        FontBuffer out = new FontBuffer();
        for (Integer offset : offsets) {
            out.u32(offset);
        }
        return out.bytes();
    }

    private byte[] maxp() {
        int maxPoints = 0;
        int maxContours = 0;
        for (Glyph glyph : this.glyphs) {
            int pointCount = 0;
            for (List<GlyphPoint> contour : glyph.getContours()) {
                pointCount += contour.size();
            }
            maxPoints = Math.max(maxPoints, pointCount);
            maxContours = Math.max(maxContours, glyph.getContours().size());
        }

        FontBuffer out = new FontBuffer();
        // After the version, glyph count and the two maxima, only maxZones is non-zero (2); the
        // composite and instruction limits stay 0, since only simple glyphs are written.
        out.u32(0x00010000L);
        out.u16(this.glyphs.size());
        out.u16(maxPoints);
        out.u16(maxContours);
        out.u16(0);
        out.u16(0);
        out.u16(2);
        out.u16(0);
        out.u16(0);
        out.u16(0);
        out.u16(0);
        out.u16(0);
        out.u16(0);
        out.u16(0);
        out.u16(0);
        return out.bytes();
    }

    private byte[] name() {
        FontMetadata metadata = this.options.getMetadata();
        // IDs 16 and 17 repeat the family and subfamily; IDs go in ascending order, and blank
        // values are dropped.
        List<NameRecord> records = new ArrayList<>();
        addName(records, 0, metadata.getCopyright());
        addName(records, 1, metadata.getFamily());
        addName(records, 2, metadata.getSubfamily());
        addName(records, 3, metadata.getUniqueIdentifier());
        addName(records, 4, metadata.getFullName());
        addName(records, 5, metadata.getVersion());
        addName(records, 6, metadata.getPostScriptName());
        addName(records, 7, metadata.getTrademark());
        addName(records, 8, metadata.getManufacturer());
        addName(records, 9, metadata.getDesigner());
        addName(records, 10, metadata.getDescription());
        addName(records, 11, metadata.getVendorUrl());
        addName(records, 12, metadata.getDesignerUrl());
        addName(records, 13, metadata.getLicense());
        addName(records, 14, metadata.getLicenseUrl());
        addName(records, 16, metadata.getFamily());
        addName(records, 17, metadata.getSubfamily());

        FontBuffer stringData = new FontBuffer();
        FontBuffer out = new FontBuffer();
        out.u16(0);
        out.u16(records.size());
        // Strings start after the 6-byte header and 12 bytes per record; each offset is the
        // running length, so UTF-16BE values "A" and "Bc" get lengths 2 and 4 at offsets 0 and 2.
        out.u16(6 + records.size() * 12);
        for (NameRecord record : records) {
            byte[] body = record.getValue().getBytes(StandardCharsets.UTF_16BE);
            out.u16(3);
            out.u16(1);
            out.u16(0x0409);
            out.u16(record.getId());
            out.u16(body.length);
            out.u16(stringData.length());
            stringData.bytes(body);
        }
        out.bytes(stringData.bytes());
        return out.bytes();
    }

    private void addName(List<NameRecord> records, int id, String value) {
        if (value != null && !value.isBlank()) {
            records.add(new NameRecord(id, value));
        }
    }

    private byte[] os2() {
        FontMetadata metadata = this.options.getMetadata();
        // Lowest and highest mapped BMP code points, skipping the first glyph; with none, they are
        // 0 and 0xFFFF.
        int firstChar = this.glyphs.stream().skip(1L).mapToInt(Glyph::getCodePoint).filter(code -> code <= 0xffff).min().orElse(0);
        int lastChar = this.glyphs.stream().skip(1L).mapToInt(Glyph::getCodePoint).filter(code -> code <= 0xffff).max().orElse(0xffff);
        long[] unicodeRanges = unicodeRanges();

        FontBuffer out = new FontBuffer();
        out.u16(4);
        out.i16(500);
        out.u16(metadata.getWeightClass());
        out.u16(metadata.getWidthClass());
        out.u16(metadata.getEmbeddingRestrictions().getFsType());
        for (int i = 0; i < 10; i++) {
            out.i16(0);
        }
        out.i16(0);
        for (int i = 0; i < 10; i++) {
            out.u8(0);
        }
        for (long range : unicodeRanges) {
            out.u32(range);
        }
        out.tag(metadata.getVendorId());
        out.u16(0);
        out.u16(firstChar);
        out.u16(lastChar);
        out.i16(this.options.getAscent());
        out.i16(this.options.getDescent());
        out.i16(0);
        // The Windows descent is positive, so the signed descent is negated here: -200 becomes
        // 200.
        out.u16(this.options.getAscent());
        out.u16(-this.options.getDescent());
        out.u32(0L);
        out.u32(0L);
        // x-height and cap height are half and seven tenths of the em: 500 and 700 for 1000 units.
        out.i16((int) Math.round(this.options.getUnitsPerEm() * 0.5));
        out.i16((int) Math.round(this.options.getUnitsPerEm() * 0.7));
        out.u16(0);
        out.u16(32);
        out.u16(0);
        return out.bytes();
    }

    private long[] unicodeRanges() {
        // Bit n goes to word n / 32 at position n % 32, so bit 60 sets bit 28 of the second word;
        // u32 keeps only the low 32 bits.
        long[] ranges = new long[4];
        for (Glyph glyph : this.glyphs.stream().skip(1L).toList()) {
            int bit = unicodeRangeBit(glyph.getCodePoint());
            if (0 <= bit) {
                ranges[bit / 32] |= 1L << (bit % 32);
            }
        }
        return ranges;
    }

    private int unicodeRangeBit(int codePoint) {
        // Covers a handful of blocks, checked from the bottom up; anything else, including every
        // code point above 0xFFFF, returns -1 and sets no bit.
        if (codePoint <= 0x007f) {
            return 0;
        }
        if (codePoint <= 0x00ff) {
            return 1;
        }
        if (0x0100 <= codePoint && codePoint <= 0x017f) {
            return 2;
        }
        if (0x0370 <= codePoint && codePoint <= 0x03ff) {
            return 7;
        }
        if (0x0400 <= codePoint && codePoint <= 0x052f) {
            return 9;
        }
        if (0x0590 <= codePoint && codePoint <= 0x05ff) {
            return 11;
        }
        if (0x0600 <= codePoint && codePoint <= 0x06ff) {
            return 13;
        }
        if (0x0900 <= codePoint && codePoint <= 0x097f) {
            return 15;
        }
        if (0x4e00 <= codePoint && codePoint <= 0x9fff) {
            return 59;
        }
        if (0xe000 <= codePoint && codePoint <= 0xf8ff) {
            return 60;
        }
        return -1;
    }

    private byte[] post() {
        FontBuffer out = new FontBuffer();
        // Version 3.0 carries no glyph names; the italic angle, underline, fixed-pitch and memory
        // fields are all 0.
        out.u32(0x00030000L);
        out.u32(0L);
        out.i16(0);
        out.i16(0);
        out.u32(0L);
        out.u32(0L);
        out.u32(0L);
        out.u32(0L);
        out.u32(0L);
        return out.bytes();
    }

}
