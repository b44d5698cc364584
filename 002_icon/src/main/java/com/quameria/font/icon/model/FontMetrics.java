/*
 * Holds font-wide integer metrics (em size, vertical extents, bounding box, glyph count and
 * location-index format), all set at once through the Lombok-generated all-arguments constructor.
 */
package com.quameria.font.icon.model;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class FontMetrics {

    private int unitsPerEm;
    private int ascent;
    private int descent;
    private int lineGap;
    private int advanceWidthMax;
    private int xMin;
    private int yMin;
    private int xMax;
    private int yMax;
    private int glyphCount;
    private int indexToLocFormat;

}
