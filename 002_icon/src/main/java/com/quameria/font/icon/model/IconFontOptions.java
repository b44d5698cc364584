package com.quameria.font.icon.model;

import lombok.Data;

/**
 * Configuration for a generated icon font.
 *
 * <p>{@link #curveSamples} controls how finely curves are sampled when SVG outlines are converted.</p>
 */
@Data
public class IconFontOptions {

    private String family;

    private int unitsPerEm;

    private int ascent;

    private int descent;

    private int glyphPadding;

    /**
     * Whole-glyph horizontal alignment.
     */
    private GlyphAlignment horizontalAlignment;

    private GlyphAlignment verticalAlignment;

    /**
     * When true, whole-glyph offsets are rounded to integer font units.
     */
    private boolean snapOffsetToGrid;

    private int sourceX;
    private int sourceY;

    /**
     * Zero together with a zero height means no source crop; otherwise both dimensions must be positive.
     */
    private int sourceWidth;

    /**
     * Zero together with a zero width means no source crop; otherwise both dimensions must be positive.
     */
    private int sourceHeight;

    private int curveSamples;

    private FontMetadata metadata;

    public static final String DEFAULT_FAMILY = "TimiIcon";

    /**
     * Creates options with source alignment and no source crop.
     */
    public IconFontOptions(String family,
                           int unitsPerEm,
                           int ascent,
                           int descent,
                           int glyphPadding,
                           int curveSamples,
                           FontMetadata metadata) {
        this(family, unitsPerEm, ascent, descent, glyphPadding,
                GlyphAlignment.SOURCE, GlyphAlignment.SOURCE, false,
                0, 0, 0, 0, curveSamples, metadata);
    }

    /**
     * Creates options with a validated optional source-space crop.
     */
    public IconFontOptions(String family,
                           int unitsPerEm,
                           int ascent,
                           int descent,
                           int glyphPadding,
                           int sourceX,
                           int sourceY,
                           int sourceWidth,
                           int sourceHeight,
                           int curveSamples,
                           FontMetadata metadata) {
        this(family, unitsPerEm, ascent, descent, glyphPadding,
                GlyphAlignment.SOURCE, GlyphAlignment.SOURCE, false,
                sourceX, sourceY, sourceWidth, sourceHeight, curveSamples, metadata);
    }

    /**
     * Creates options with validated crop and side-specific whole-glyph alignment rules.
     */
    public IconFontOptions(String family,
                           int unitsPerEm,
                           int ascent,
                           int descent,
                           int glyphPadding,
                           GlyphAlignment horizontalAlignment,
                           GlyphAlignment verticalAlignment,
                           boolean snapOffsetToGrid,
                           int sourceX,
                           int sourceY,
                           int sourceWidth,
                           int sourceHeight,
                           int curveSamples,
                           FontMetadata metadata) {
        if (family == null || family.isBlank()) {
            throw new IllegalArgumentException("family must not be blank");
        }
        // The accepted em size is 1..16384 units; the other metric checks do not scale with it.
        if (unitsPerEm <= 0 || unitsPerEm > 16384) {
            throw new IllegalArgumentException("unitsPerEm must be in 1..16384");
        }
        // Only the ordering is checked, so descent is usually negative. The defaults 896 and -128
        // span exactly 1024 units.
        if (ascent <= descent) {
            throw new IllegalArgumentException("ascent must be greater than descent");
        }
        // Padding is applied on both sides and must leave a positive drawable width. At 1024 units
        // per em, the largest accepted padding is 511.
        if (glyphPadding < 0 || glyphPadding * 2 >= unitsPerEm) {
            throw new IllegalArgumentException("glyphPadding must fit inside unitsPerEm");
        }
        // A crop with only one dimension set is rejected here. Negative sizes are rejected next,
        // so a crop is either absent (0, 0) or fully positive.
        if ((sourceWidth == 0) != (sourceHeight == 0)) {
            throw new IllegalArgumentException("sourceWidth and sourceHeight must both be zero or both be positive");
        }
        if (sourceWidth < 0 || sourceHeight < 0) {
            throw new IllegalArgumentException("sourceWidth and sourceHeight must not be negative");
        }
        if (curveSamples < 2 || curveSamples > 128) {
            throw new IllegalArgumentException("curveSamples must be in 2..128");
        }
        // A null alignment falls back to SOURCE, so the alignment fields are never null after
        // construction.
        horizontalAlignment = horizontalAlignment == null ? GlyphAlignment.SOURCE : horizontalAlignment;
        verticalAlignment = verticalAlignment == null ? GlyphAlignment.SOURCE : verticalAlignment;
        // The metadata object is filled in place, not copied. The caller's instance and every copy
        // made by the with methods share it.
        if (metadata == null) {
            metadata = FontMetadata.defaults(family);
        }
        normalizeMetadata(family, metadata);
        this.family = family;
        this.unitsPerEm = unitsPerEm;
        this.ascent = ascent;
        this.descent = descent;
        this.glyphPadding = glyphPadding;
        this.horizontalAlignment = horizontalAlignment;
        this.verticalAlignment = verticalAlignment;
        this.snapOffsetToGrid = snapOffsetToGrid;
        this.sourceX = sourceX;
        this.sourceY = sourceY;
        this.sourceWidth = sourceWidth;
        this.sourceHeight = sourceHeight;
        this.curveSamples = curveSamples;
        this.metadata = metadata;
    }

    /**
     * Creates options using default metadata for the given family.
     *
     * @param family Font family name.
     * @param unitsPerEm Font design units per em, in 1..16384.
     * @param ascent Font ascent, greater than descent.
     * @param descent Font descent.
     * @param glyphPadding Non-negative glyph padding; twice its value must be less than unitsPerEm.
     * @param curveSamples Curve sample count, in 2..128.
     */
    public IconFontOptions(String family,
                           int unitsPerEm,
                           int ascent,
                           int descent,
                           int glyphPadding,
                           int curveSamples) {
        this(family, unitsPerEm, ascent, descent, glyphPadding, curveSamples,
                FontMetadata.defaults(family));
    }

    /**
     * Creates the default 1024 units-per-em icon font configuration.
     */
    public static IconFontOptions defaults() {
        return defaults(DEFAULT_FAMILY);
    }

    /**
     * Creates default options for a caller-provided family name.
     */
    public static IconFontOptions defaults(String family) {
        // 64 units of padding on each side of a 1024 em leaves 896 units, which matches the
        // ascent.
        return new IconFontOptions(family, 1024, 896, -128, 64, 16,
                FontMetadata.defaults(family));
    }

    /**
     * Returns a copy with the given metadata.
     */
    public IconFontOptions withMetadata(FontMetadata metadata) {
        // A null argument gets fresh defaults for this family. Every other value goes through full
        // validation again.
        return new IconFontOptions(family, unitsPerEm, ascent, descent, glyphPadding,
                horizontalAlignment, verticalAlignment, snapOffsetToGrid,
                sourceX, sourceY, sourceWidth, sourceHeight, curveSamples, metadata);
    }

    /**
     * Returns a copy that validates and overrides the shared source crop.
     */
    public IconFontOptions withSourceBounds(int sourceX, int sourceY, int sourceWidth, int sourceHeight) {
        // The new crop is checked by the same rules as the constructor.
        return new IconFontOptions(family, unitsPerEm, ascent, descent, glyphPadding,
                horizontalAlignment, verticalAlignment, snapOffsetToGrid,
                sourceX, sourceY, sourceWidth, sourceHeight, curveSamples, metadata);
    }

    /**
     * Returns a copy with explicit X and Y whole-glyph alignment modes.
     */
    public IconFontOptions withAlignment(GlyphAlignment horizontalAlignment,
                                         GlyphAlignment verticalAlignment) {
        return new IconFontOptions(family, unitsPerEm, ascent, descent, glyphPadding,
                horizontalAlignment, verticalAlignment, snapOffsetToGrid,
                sourceX, sourceY, sourceWidth, sourceHeight, curveSamples, metadata);
    }

    /**
     * Returns a copy with whole-glyph offsets optionally snapped to the integer grid.
     */
    public IconFontOptions withSnapOffsetToGrid(boolean snapOffsetToGrid) {
        return new IconFontOptions(family, unitsPerEm, ascent, descent, glyphPadding,
                horizontalAlignment, verticalAlignment, snapOffsetToGrid,
                sourceX, sourceY, sourceWidth, sourceHeight, curveSamples, metadata);
    }

    /**
     * Returns true when both shared source dimensions are positive.
     */
    public boolean hasSourceBounds() {
        // Because the constructor allows only both-zero or both-positive sizes, either dimension
        // alone would give the same answer.
        return sourceWidth > 0 && sourceHeight > 0;
    }

    /**
     * Blank or null text fields and zero numeric fields count as unset. Already-filled values are
     * kept, so running this twice changes nothing.
     */
    private static void normalizeMetadata(String family, FontMetadata metadata) {
        if (metadata.getFamily() == null || metadata.getFamily().isBlank()) {
            metadata.setFamily(family);
        }
        if (metadata.getSubfamily() == null || metadata.getSubfamily().isBlank()) {
            metadata.setSubfamily("Regular");
        }
        if (metadata.getFullName() == null || metadata.getFullName().isBlank()) {
            // This must run after family and subfamily are filled. With the defaults it yields
            // "TimiIcon Regular".
            metadata.setFullName(metadata.getFamily() + " " + metadata.getSubfamily());
        }
        if (metadata.getPostScriptName() == null || metadata.getPostScriptName().isBlank()) {
            // The name is derived from the metadata family, which may differ from the options
            // family.
            metadata.setPostScriptName(sanitizedPostScriptName(metadata.getFamily()));
        }
        if (metadata.getVersion() == null || metadata.getVersion().isBlank()) {
            metadata.setVersion("Version 1.000");
        }
        if (metadata.getUniqueIdentifier() == null || metadata.getUniqueIdentifier().isBlank()) {
            // This depends on the PostScript name and version filled above. With the defaults it
            // gives "TimiIcon; Version 1.000".
            metadata.setUniqueIdentifier(metadata.getPostScriptName() + "; " + metadata.getVersion());
        }
        if (metadata.getVendorId() == null || metadata.getVendorId().isBlank()) {
            metadata.setVendorId("TIMI");
        }
        // The vendor id is forced to exactly four characters: "AB" becomes "AB" plus two spaces,
        // and "ABCDEF" becomes "ABCD".
        metadata.setVendorId((metadata.getVendorId() + "    ").substring(0, 4));
        // Zero means unset. Defaults are applied before the range checks, so a zero weight or
        // width never throws.
        if (metadata.getWeightClass() == 0) {
            metadata.setWeightClass(400);
        }
        if (metadata.getWidthClass() == 0) {
            metadata.setWidthClass(5);
        }
        if (metadata.getEmbeddingRestrictions() == null) {
            metadata.setEmbeddingRestrictions(FontEmbeddingRestrictions.INSTALLABLE);
        }
        if (metadata.getWeightClass() < 1 || metadata.getWeightClass() > 1000) {
            throw new IllegalArgumentException("metadata.weightClass must be in 1..1000");
        }
        if (metadata.getWidthClass() < 1 || metadata.getWidthClass() > 9) {
            throw new IllegalArgumentException("metadata.widthClass must be in 1..9");
        }
    }

    private static String sanitizedPostScriptName(String family) {
        // Everything except ASCII letters and digits is removed, so "My Icons-2" becomes
        // "MyIcons2". A family with none of them falls back to DEFAULT_FAMILY.
        String sanitized = family.replaceAll("[^A-Za-z0-9]", "");
        return sanitized.isBlank() ? DEFAULT_FAMILY : sanitized;
    }

}
