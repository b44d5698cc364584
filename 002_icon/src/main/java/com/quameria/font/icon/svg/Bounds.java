/*
 * Computes an axis-aligned integer box over glyph points: of() scans every point of every contour,
 * and merge() unions a box with a glyph's box. The all-zero box from empty() also marks "no
 * points", and both methods detect it through the Lombok-generated value equality.
 */
package com.quameria.font.icon.svg;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 边界
 */
@Data
@AllArgsConstructor
public class Bounds {

    private int xMin;
    private int yMin;
    private int xMax;
    private int yMax;

    /**
     * 空边界
     *
     * @return 全部为 0 的边界
     */
    public static Bounds empty() {
        return new Bounds(0, 0, 0, 0);
    }

    /**
     * 计算轮廓列表的边界
     *
     * @param contours 轮廓列表
     * @return 边界，没有点时为空边界
     */
    public static Bounds of(List<List<GlyphPoint>> contours) {
        if (contours.isEmpty()) {
            return empty();
        }
        // Extreme starting values let the first point replace all four.
        int xMin = Integer.MAX_VALUE;
        int yMin = Integer.MAX_VALUE;
        int xMax = Integer.MIN_VALUE;
        int yMax = Integer.MIN_VALUE;

        for (List<GlyphPoint> contour : contours) {
            for (GlyphPoint point : contour) {
                xMin = Math.min(xMin, point.getX());
                yMin = Math.min(yMin, point.getY());
                xMax = Math.max(xMax, point.getX());
                yMax = Math.max(yMax, point.getY());
            }
        }
        // xMin still at its start value means every contour was empty, so no point was seen.
        return xMin == Integer.MAX_VALUE ? empty() : new Bounds(xMin, yMin, xMax, yMax);
    }

    /**
     * 合并字形边界
     *
     * @param glyph 字形
     * @return 边框
     */
    public Bounds merge(Glyph glyph) {
        Bounds next = Bounds.of(glyph.getContours());
        // An empty side is treated as absent; otherwise its zeros would stretch the union, so
        // (10,10,20,20) would become (0,0,20,20).
        if (next.equals(Bounds.empty())) {
            return this;
        }
        if (equals(empty())) {
            return next;
        }
        return new Bounds(
            Math.min(xMin, next.getXMin()),
            Math.min(yMin, next.getYMin()),
            Math.max(xMax, next.getXMax()),
            Math.max(yMax, next.getYMax())
        );
    }
}
