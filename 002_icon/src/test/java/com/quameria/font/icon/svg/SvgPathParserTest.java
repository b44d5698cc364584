/*
 * Checks SvgPathParser on corner cases of path data by comparing its contours with a spaced-out
 * equivalent or with exact points.
 */
package com.quameria.font.icon.svg;

import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

class SvgPathParserTest {

    private static List<List<GlyphPoint>> parse(String path) {
        // Curves are sampled in 16 steps, and a parse is stopped after five seconds, so a parser
        // stuck in a loop fails instead of hanging.
        return assertTimeoutPreemptively(Duration.ofSeconds(5), () -> new SvgPathParser(path, 16).parse());
    }

    @Test
    void runTogetherArcFlagsReadAsSpacedFlags() {
        assertEquals(parse("M2 2a10 10 0 0 1 10 10"), parse("M2 2a10 10 0 0110 10"));
        assertEquals(parse("M2 2a10 10 0 0 1 .5 10"), parse("M2 2a10 10 0 01.5 10"));
    }

    @Test
    void strayNumbersAreSkippedAndDrawingAfterZStartsAtTheSubpathStart() {
        assertEquals(parse("M0 0L10 0L10 10Z"), parse("M0 0L10 0L10 10Z 5"));
        List<List<GlyphPoint>> contours = parse("M0 0 L10 0 L10 10 Z l5 5 l0 5");
        // After Z the current point goes back to (0, 0), so l5 5 gives (5, 5) and l0 5 gives (5,
        // 10), both in a second contour.
        assertEquals(List.of(new GlyphPoint(0, 0, true), new GlyphPoint(5, 5, true), new GlyphPoint(5, 10, true)), contours.get(1));
    }

    @Test
    void curvesAreSampledFromTheirStartPoint() {
        // at t = 1/2 of 16 samples: the cubic is at (8, 12), the quadratic at (8, 8)
        assertEquals(new GlyphPoint(8, 12, true), parse("M0 0C0 16 16 16 16 0").get(0).get(8));
        assertEquals(new GlyphPoint(8, 8, true), parse("M0 0Q8 16 16 0").get(0).get(8));
    }
}
