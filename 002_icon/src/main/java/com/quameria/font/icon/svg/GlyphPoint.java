/*
 * Immutable glyph point in integer units whose transform applies a 2×2 matrix plus an integer
 * offset and keeps the on-curve flag.
 */
package com.quameria.font.icon.svg;

import lombok.Value;

/**
 * 字形点，整数字体单位，onCurve 为 false 时是二次曲线控制点
 */
@Value
public class GlyphPoint {

    int x;
    int y;
    boolean onCurve;

    /**
     * 应用 TrueType 复合字形组件的变换矩阵
     *
     * @return 变换后的点
     */
    public GlyphPoint transform(double xx, double xy, double yx, double yy, int dx, int dy) {
        // Each coordinate is rounded to the nearest integer, so (3, 0) with xx = 0.5 and dx = 1
        // gives x = round(2.5) = 3.
        return new GlyphPoint(
            (int) Math.round(xx * x + xy * y + dx),
            (int) Math.round(yx * x + yy * y + dy),
            onCurve
        );
    }
}
