/*
 * Turns SVG path data, or an SVG document whose path d attributes are joined, into polyline
 * contours of integer on-curve points. The constructor tokenizes once; parse() walks the tokens
 * with a shared index, and each command handler consumes as many full argument groups as follow
 * it. Curves are flattened into curveSamples straight segments and arcs into a count scaled by
 * their sweep. The handlers share the current point, the subpath start, the last control points
 * for reflection and previousCommand; nothing is reset after parsing, so a second parse() call
 * returns the same list.
 */
package com.quameria.font.icon.svg;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SVG Path 解析器
 */
public final class SvgPathParser {

    /**
     * Matches either one command letter or a number with optional sign, fraction and exponent, so
     * "10-5" gives "10" and "-5", and "0.5.5" gives "0.5" and ".5"; any other character is
     * skipped.
     */
    private static final Pattern TOKEN = Pattern.compile("[AaCcHhLlMmQqSsTtVvZz]|[-+]?(?:\\d*\\.\\d+|\\d+\\.?)(?:[eE][-+]?\\d+)?");

    private final List<String> tokens;
    private final int curveSamples;
    private final List<List<GlyphPoint>> contours = new ArrayList<>();
    /**
     * Points of the subpath being built; it becomes a contour only when closed.
     */
    private List<GlyphPoint> current = new ArrayList<>();

    /**
     * Cursor into tokens, advanced by number() and by parse() itself.
     */
    private int index;
    private double x;
    private double y;
    private double startX;
    private double startY;
    /**
     * Control point of the last quadratic segment, reflected by T.
     */
    private double quadX;
    private double quadY;
    /**
     * Second control point of the last cubic segment, reflected by S.
     */
    private double cubicX;
    private double cubicY;
    private char previousCommand;

    /**
     * @param svg          SVG
     * @param curveSamples 将曲线转换为多个直线
     */
    public SvgPathParser(String svg, int curveSamples) {
        this.tokens = tokenize(extractPath(svg));
        this.curveSamples = curveSamples;
    }

    /**
     * 将当前 path 转换为轮廓列表
     *
     * @return 轮廓列表
     */
    public List<List<GlyphPoint>> parse() {
        // The command outlives its token, so bare numbers after a group repeat it, as SVG allows.
        char command = 0;
        while (index < tokens.size()) {
            String token = tokens.get(index);
            if (isCommand(token)) {
                command = token.charAt(0);
                index++;
            }
            // Numbers before any command letter stop parsing.
            if (0 == command) {
                break;
            }
            // Lets the check below spot a command that consumed nothing, which would otherwise
            // loop on the same token forever.
            int before = index;
            run(command);
            previousCommand = command;
            // A number the command can't take (after Z, or too few arguments) is skipped.
            if (index == before && index < tokens.size() && !isCommand(tokens.get(index))) {
                index++;
            }
        }
        // A path ending without Z is kept open: no line back to the start is drawn.
        closeOpenContour(false);
        return contours;
    }

    private void run(char command) {
        switch (command) {
            case 'M', 'm' -> move(command == 'm');
            case 'L', 'l' -> line(command == 'l');
            case 'H', 'h' -> horizontal(command == 'h');
            case 'V', 'v' -> vertical(command == 'v');
            case 'C', 'c' -> cubic(command == 'c');
            case 'S', 's' -> smoothCubic(command == 's');
            case 'Q', 'q' -> quad(command == 'q');
            case 'T', 't' -> smoothQuad(command == 't');
            case 'A', 'a' -> arc(command == 'a');
            case 'Z', 'z' -> closeOpenContour(true);
            default -> index++;
        }
    }

    /**
     * The first pair starts a new subpath, closing the previous one without a line back; later
     * pairs are implicit line-tos. Because closing resets the current point to the old start, an
     * "m" after "z" is relative to that start.
     */
    private void move(boolean relative) {
        boolean first = true;
        while (hasNumber(2)) {
            double nextX = number();
            double nextY = number();
            if (relative) {
                nextX += x;
                nextY += y;
            }
            if (first) {
                closeOpenContour(false);
                x = nextX;
                y = nextY;
                startX = x;
                startY = y;
                current.add(point(x, y));
                first = false;
                continue;
            }
            addLine(nextX, nextY);
        }
    }

    private void line(boolean relative) {
        while (hasNumber(2)) {
            double nextX = number();
            double nextY = number();
            if (relative) {
                nextX += x;
                nextY += y;
            }
            addLine(nextX, nextY);
        }
    }

    private void horizontal(boolean relative) {
        while (hasNumber(1)) {
            double nextX = number();
            if (relative) {
                nextX += x;
            }
            addLine(nextX, y);
        }
    }

    private void vertical(boolean relative) {
        while (hasNumber(1)) {
            double nextY = number();
            if (relative) {
                nextY += y;
            }
            addLine(x, nextY);
        }
    }

    private void cubic(boolean relative) {
        while (hasNumber(6)) {
            double x1 = number();
            double y1 = number();
            double x2 = number();
            double y2 = number();
            double x3 = number();
            double y3 = number();
            if (relative) {
                x1 += x;
                y1 += y;
                x2 += x;
                y2 += y;
                x3 += x;
                y3 += y;
            }
            double x0 = x;
            double y0 = y;
            // Samples t = i / n from 1 to n, since the start point is already in the contour; with
            // 4 samples t is 0.25, 0.5, 0.75 and 1, and t = 1 lands exactly on the end point.
            for (int i = 1; i <= curveSamples; i++) {
                double t = (double) i / curveSamples;
                addLine(
                    cubicValue(x0, x1, x2, x3, t),
                    cubicValue(y0, y1, y2, y3, t)
                );
            }
            // Kept so a following S can mirror it.
            cubicX = x2;
            cubicY = y2;
        }
    }

    private void smoothCubic(boolean relative) {
        while (hasNumber(4)) {
            // After C or S the first control point mirrors the last one through the current point,
            // e.g. current (10, 0) and control (8, 2) give (12, -2); otherwise it is the current
            // point. It is computed before the relative offset, so it is always absolute.
            double x1 = previousCommand == 'C'
                || previousCommand == 'c'
                || previousCommand == 'S'
                || previousCommand == 's'
                ? x * 2d - cubicX : x;
            double y1 = previousCommand == 'C'
                || previousCommand == 'c'
                || previousCommand == 'S'
                || previousCommand == 's'
                ? y * 2d - cubicY : y;
            double x2 = number();
            double y2 = number();
            double x3 = number();
            double y3 = number();
            if (relative) {
                x2 += x;
                y2 += y;
                x3 += x;
                y3 += y;
            }
            double x0 = x;
            double y0 = y;
            for (int i = 1; i <= curveSamples; i++) {
                double t = (double) i / curveSamples;
                addLine(
                    cubicValue(x0, x1, x2, x3, t),
                    cubicValue(y0, y1, y2, y3, t)
                );
            }
            cubicX = x2;
            cubicY = y2;
            // implicit repeated segments reflect the previous control point
            previousCommand = 'S';
        }
    }

    private void quad(boolean relative) {
        while (hasNumber(4)) {
            double x1 = number();
            double y1 = number();
            double x2 = number();
            double y2 = number();
            if (relative) {
                x1 += x;
                y1 += y;
                x2 += x;
                y2 += y;
            }
            double x0 = x;
            double y0 = y;
            for (int i = 1; i <= curveSamples; i++) {
                double t = (double) i / curveSamples;
                addLine(
                    quadValue(x0, x1, x2, t),
                    quadValue(y0, y1, y2, t)
                );
            }
            // Kept so a following T can mirror it.
            quadX = x1;
            quadY = y1;
        }
    }

    private void smoothQuad(boolean relative) {
        while (hasNumber(2)) {
            double x1 = previousCommand == 'Q'
                || previousCommand == 'q'
                || previousCommand == 'T'
                || previousCommand == 't'
                ? x * 2d - quadX : x;
            double y1 = previousCommand == 'Q'
                || previousCommand == 'q'
                || previousCommand == 'T'
                || previousCommand == 't'
                ? y * 2d - quadY : y;
            double x2 = number();
            double y2 = number();
            if (relative) {
                x2 += x;
                y2 += y;
            }
            double x0 = x;
            double y0 = y;
            for (int i = 1; i <= curveSamples; i++) {
                double t = (double) i / curveSamples;
                addLine(
                    quadValue(x0, x1, x2, t),
                    quadValue(y0, y1, y2, t)
                );
            }
            // The mirrored control point is stored, so a chain of T segments keeps reflecting.
            quadX = x1;
            quadY = y1;
            // implicit repeated segments reflect the previous control point
            previousCommand = 'T';
        }
    }

    private void arc(boolean relative) {
        // Arguments are rx, ry, rotation in degrees, the large-arc and sweep flags (any nonzero
        // value is true) and the end point; the arc starts at the current point.
        while (hasNumber(7)) {
            double rx = number();
            double ry = number();
            double rotation = number();
            double largeArc = number();
            double sweep = number();
            double nextX = number();
            double nextY = number();
            if (relative) {
                nextX += x;
                nextY += y;
            }
            for (double[] point : approximateArc(x, y, rx, ry, rotation, largeArc != 0, sweep != 0, nextX, nextY, curveSamples)) {
                addLine(point[0], point[1]);
            }
        }
    }

    private void addLine(double nextX, double nextY) {
        // Points are rounded here, while x and y below keep the exact values, so rounding errors
        // don't add up along a path.
        GlyphPoint point = point(nextX, nextY);
        if (current.isEmpty()) {
            // drawing on after Z without a new M: the new subpath starts at the closed one's start
            current.add(point(x, y));
        }
        // Skips a point that rounds to the same spot as the one before.
        if (current.isEmpty() || !current.getLast().equals(point)) {
            current.add(point);
        }
        x = nextX;
        y = nextY;
    }

    /**
     * With lineToStart (Z) a line back to the subpath start is added; the repeated start point is
     * then removed because contours close implicitly, e.g. M0 0 L10 0 L10 10 Z yields three
     * points. The current point returns to the subpath start either way.
     */
    private void closeOpenContour(boolean lineToStart) {
        if (lineToStart && !current.isEmpty()) {
            addLine(startX, startY);
        }
        if (1 < current.size()) {
            if (current.getFirst().equals(current.getLast())) {
                current.removeLast();
            }
            if (1 < current.size()) {
                contours.add(current);
            }
        }
        current = new ArrayList<>();
        x = startX;
        y = startY;
    }

    private boolean hasNumber(int count) {
        // A group counts only if all its tokens remain and none is a command letter; a short group
        // is left for parse() to skip.
        if (tokens.size() < index + count) {
            return false;
        }
        for (int i = 0; i < count; i++) {
            if (isCommand(tokens.get(index + i))) {
                return false;
            }
        }
        return true;
    }

    private double number() {
        // Parses and advances; every numeric token form, such as "5." or "+3", is accepted by
        // Double.parseDouble.
        return Double.parseDouble(tokens.get(index++));
    }

    /**
     * All points are on-curve because curves arrive already flattened into lines.
     */
    private static GlyphPoint point(double x, double y) {
        return new GlyphPoint(
            (int) Math.round(x),
            (int) Math.round(y),
            true
        );
    }

    private static String extractPath(String svg) {
        return SvgPathExtractor.extract(svg);
    }

    private static List<String> tokenize(String pathData) {
        List<String> tokens = new ArrayList<>();
        // Commas are only separators, so they become spaces before matching.
        Matcher matcher = TOKEN.matcher(pathData.replace(',', ' '));
        char command = 0;
        int argument = 0;
        int from = 0;
        while (matcher.find(from)) {
            String token = matcher.group();
            from = matcher.end();
            if (isCommand(token)) {
                command = token.charAt(0);
                argument = 0;
            } else if (command == 'A' || command == 'a') {
                // Arc flags are one digit each and may run into the next number, as in "a10 10 0 0110 10".
                if (2 < argument % 7 && argument % 7 < 5 && 1 < token.length() && (token.charAt(0) == '0' || token.charAt(0) == '1')) {
                    token = token.substring(0, 1);
                    from = matcher.start() + 1;
                }
                argument++;
            }
            tokens.add(token);
        }
        return tokens;
    }

    private static boolean isCommand(String token) {
        // Numbers are never one letter, so any single letter is a command.
        return token.length() == 1 && Character.isLetter(token.charAt(0));
    }

    private static double cubicValue(double p0, double p1, double p2, double p3, double t) {
        double inv = 1d - t;
        // Bernstein form of the cubic Bezier: weights (1-t)^3, 3(1-t)^2 t, 3(1-t) t^2 and t^3.
        return inv * inv * inv * p0
            + 3d * inv * inv * t * p1
            + 3d * inv * t * t * p2
            + t * t * t * p3;
    }

    private static double quadValue(double p0, double p1, double p2, double t) {
        double inv = 1d - t;
        // Bernstein form of the quadratic Bezier.
        return inv * inv * p0 + 2d * inv * t * p1 + t * t * p2;
    }

    private static List<double[]> approximateArc(double x1, double y1, double rx, double ry, double phi, boolean largeArc, boolean sweep, double x2, double y2, int samples) {
        // A zero radius makes the arc a straight line to its end point.
        if (0 == rx || 0 == ry) {
            return List.of(new double[]{x2, y2});
        }
        double rad = Math.toRadians(phi % 360);
        double cos = Math.cos(rad);
        double sin = Math.sin(rad);
        // Half the chord, rotated into the ellipse's axis frame, so the centre can be found as if
        // the ellipse were unrotated.
        double dx = (x1 - x2) / 2d;
        double dy = (y1 - y2) / 2d;
        double x1p = cos * dx + sin * dy;
        double y1p = -sin * dx + cos * dy;
        rx = Math.abs(rx);
        ry = Math.abs(ry);

        double lambda = (x1p * x1p) / (rx * rx) + (y1p * y1p) / (ry * ry);
        // lambda above 1 means the radii can't reach the end point, so both grow by sqrt(lambda)
        // until the ellipse just fits.
        if (1 < lambda) {
            double scale = Math.sqrt(lambda);
            rx *= scale;
            ry *= scale;
        }

        double numerator = rx * rx * ry * ry - rx * rx * y1p * y1p - ry * ry * x1p * x1p;
        double denominator = rx * rx * y1p * y1p + ry * ry * x1p * x1p;
        // The denominator is zero only when start and end coincide; the max(0, ...) keeps a tiny
        // negative ratio left by rounding from becoming NaN.
        double factor = 0 == denominator ? 0 : Math.sqrt(Math.max(0, numerator / denominator));
        // Of the two possible centres, the flags pick one: equal flags take the other side of the
        // chord.
        if (largeArc == sweep) {
            factor = -factor;
        }
        double cxp = factor * rx * y1p / ry;
        double cyp = -factor * ry * x1p / rx;
        double cx = cos * cxp - sin * cyp + (x1 + x2) / 2d;
        double cy = sin * cxp + cos * cyp + (y1 + y2) / 2d;
        double theta1 = angle(1, 0, (x1p - cxp) / rx, (y1p - cyp) / ry);
        double deltaTheta = angle((x1p - cxp) / rx, (y1p - cyp) / ry, (-x1p - cxp) / rx, (-y1p - cyp) / ry);
        // The sweep angle is forced to match the sweep flag's direction by adding or removing a
        // full turn.
        if (!sweep && 0 < deltaTheta) {
            deltaTheta -= 2 * Math.PI;
        } else if (sweep && deltaTheta < 0) {
            deltaTheta += 2 * Math.PI;
        }

        // Segments scale with the share of a full turn, at least 2: with 16 samples a quarter turn
        // gets 4 and a half turn 8. Starting at i = 1 skips the start point, already in the
        // contour.
        int count = Math.max(2, (int) Math.ceil(Math.abs(deltaTheta) / (2 * Math.PI) * samples));
        List<double[]> points = new ArrayList<>();
        for (int i = 1; i <= count; i++) {
            double theta = theta1 + deltaTheta * i / count;
            double px = cx + rx * Math.cos(theta) * cos - ry * Math.sin(theta) * sin;
            double py = cy + rx * Math.cos(theta) * sin + ry * Math.sin(theta) * cos;
            points.add(new double[]{px, py});
        }
        return points;
    }

    private static double angle(double ux, double uy, double vx, double vy) {
        double dot = ux * vx + uy * vy;
        double length = Math.sqrt((ux * ux + uy * uy) * (vx * vx + vy * vy));
        // Clamping keeps acos from returning NaN when rounding pushes the cosine past ±1; a
        // zero-length vector gives angle 0.
        double value = 0 == length ? 1 : Math.max(-1, Math.min(1, dot / length));
        double angle = Math.acos(value);
        // The sign of the cross product makes the angle from u to v signed.
        return ux * vy - uy * vx < 0 ? -angle : angle;
    }
}
