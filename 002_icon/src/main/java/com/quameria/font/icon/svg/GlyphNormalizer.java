/*
 * Maps contours from SVG coordinates, where y grows downward, into font units. It takes a
 * reference box, scales that box's longer side to the em size minus padding on each side, flips y
 * and shifts the points into place. offsetX and offsetY center either the reference box or, under
 * GLYPH_CENTER, the glyph's own box, and maybeSnap can round that shift.
 */
package com.quameria.font.icon.svg;

import com.quameria.font.icon.model.GlyphAlignment;
import com.quameria.font.icon.model.IconFontOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * 将 SVG 坐标的轮廓缩放、对齐到字体坐标
 */
public final class GlyphNormalizer {

    private GlyphNormalizer() {
    }

    /**
     * 规范化轮廓
     *
     * @param contours 轮廓列表
     * @param options  参数
     * @return 字体坐标下的轮廓列表
     */
    public static List<List<GlyphPoint>> normalize(List<List<GlyphPoint>> contours,
        IconFontOptions options) {
        Bounds glyphBounds = Bounds.of(contours);
        if (glyphBounds.equals(Bounds.empty())) {
            return contours;
        }
        Bounds sourceBounds = resolveSourceBounds(glyphBounds, options);
        // At least 1, so a flat box such as one around a single horizontal line can't divide by
        // zero.
        int width = Math.max(1, sourceBounds.getXMax() - sourceBounds.getXMin());
        int height = Math.max(1, sourceBounds.getYMax() - sourceBounds.getYMin());
        int glyphWidth = Math.max(1, glyphBounds.getXMax() - glyphBounds.getXMin());
        int glyphHeight = Math.max(1, glyphBounds.getYMax() - glyphBounds.getYMin());
        double drawable = options.getUnitsPerEm() - options.getGlyphPadding() * 2d;
        // One scale for both axes keeps the aspect ratio: unitsPerEm 1000 and padding 50 give
        // drawable 900, and a 24 by 12 box gives scale 900 / 24 = 37.5.
        double scale = drawable / Math.max(width, height);
        double offsetX = offsetX(options, sourceBounds, glyphBounds, width, glyphWidth, drawable, scale);
        double offsetY = offsetY(options, sourceBounds, glyphBounds, height, glyphHeight, drawable, scale);

        List<List<GlyphPoint>> normalized = new ArrayList<>();
        for (List<GlyphPoint> contour : contours) {
            List<GlyphPoint> normalizedContour = new ArrayList<>();
            for (GlyphPoint point : contour) {
                int x = (int) Math.round(offsetX + (point.getX() - sourceBounds.getXMin()) * scale);
                // Subtracting from the box's bottom edge (yMax in SVG) flips the axis: that edge
                // lands at offsetY and points higher in the SVG get larger font y.
                int y = (int) Math.round(offsetY + (sourceBounds.getYMax() - point.getY()) * scale);
                normalizedContour.add(new GlyphPoint(x, y, point.isOnCurve()));
            }
            // Only the point count is checked, so this drops exactly the input contours with fewer
            // than two points.
            if (1 < normalizedContour.size()) {
                normalized.add(normalizedContour);
            }
        }
        return normalized;
    }

    private static double offsetX(IconFontOptions options, Bounds sourceBounds,
        Bounds glyphBounds, int sourceWidth, int glyphWidth, double drawable, double scale) {
        // Centers the scaled source width in the drawable span; with the numbers above a 24-wide
        // box fills all 900 units and the offset is just the padding 50.
        double offset = options.getGlyphPadding()
            + (drawable - sourceWidth * scale) / 2d;
        if (options.getHorizontalAlignment() == GlyphAlignment.GLYPH_CENTER) {
            // Moves the glyph's own box to the center; with no source box configured both boxes
            // match and this adds zero.
            offset += (sourceWidth - glyphWidth) * scale / 2d
                - (glyphBounds.getXMin() - sourceBounds.getXMin()) * scale;
        }
        return maybeSnap(offset, scale, options);
    }

    private static double offsetY(IconFontOptions options, Bounds sourceBounds,
        Bounds glyphBounds, int sourceHeight, int glyphHeight, double drawable, double scale) {
        // The descent is added on top of the padding, so the drawable square starts that far up
        // the y axis.
        double offset = options.getDescent()
            + options.getGlyphPadding()
            + (drawable - sourceHeight * scale) / 2d;
        if (options.getVerticalAlignment() == GlyphAlignment.GLYPH_CENTER) {
            offset += (sourceHeight - glyphHeight) * scale / 2d
                - (sourceBounds.getYMax() - glyphBounds.getYMax()) * scale;
        }
        return maybeSnap(offset, scale, options);
    }

    private static double maybeSnap(double offset, double scale, IconFontOptions options) {
        if (!options.isSnapOffsetToGrid() || scale <= 0) {
            return offset;
        }
        // Rounds the offset to a whole number of source units, e.g. offset 230 at scale 37.5 gives
        // 6.13, rounded to 6, so 225.
        return Math.round(offset / scale) * scale;
    }

    private static Bounds resolveSourceBounds(Bounds glyphBounds, IconFontOptions options) {
        if (!options.hasSourceBounds()) {
            return glyphBounds;
        }
        Bounds sourceBounds = new Bounds(
            options.getSourceX(),
            options.getSourceY(),
            options.getSourceX() + options.getSourceWidth(),
            options.getSourceY() + options.getSourceHeight()
        );
        // The glyph must lie wholly inside the configured box, which runs from sourceX, sourceY to
        // those plus width and height.
        if (glyphBounds.getXMin() < sourceBounds.getXMin()
            || glyphBounds.getYMin() < sourceBounds.getYMin()
            || sourceBounds.getXMax() < glyphBounds.getXMax()
            || sourceBounds.getYMax() < glyphBounds.getYMax()) {
            throw new IllegalArgumentException("glyph bounds exceed configured source bounds");
        }
        return sourceBounds;
    }
}
