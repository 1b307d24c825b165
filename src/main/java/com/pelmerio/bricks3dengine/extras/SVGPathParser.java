/*
 * Turns an SVG path string into one Shape by scanning it with a cursor. parse reads a command
 * letter or repeats the last one, while number, flag and skipSeparators consume the arguments from
 * the same data and position fields, which parse resets on each call. The current point, the
 * sub-path start and the last Bézier control point live in locals of parse; they supply relative
 * offsets, the target for closing and the point to reflect for smooth curves. Elliptic arcs go
 * through arc, which computes the centre form and appends an EllipseCurve directly to the shape's
 * curves.
 */
package com.pelmerio.bricks3dengine.extras;

import com.pelmerio.bricks3dengine.extras.shape.Shape;
import com.pelmerio.bricks3dengine.extras.shape.curves.EllipseCurve;

/**
 * Reads the path data of an SVG path element (the "d" attribute): move, line, horizontal,
 * vertical, cubic and quadratic Bézier (with their smooth forms), elliptic arc and close commands,
 * absolute or relative. Every sub-path goes into one shape; {@link Shape#toShapes()} separates
 * them.
 */
public class SVGPathParser {
    /**
     * Text and cursor shared by parse and its readers; the cursor only moves forward.
     */
    private String data;
    private int position;

    public Shape parse(String d) {
        data = d;
        position = 0;
        Shape shape = new Shape();
        // x, y is the current point; startX, startY is the start of the sub-path that Z returns
        // to.
        float x = 0, y = 0, startX = 0, startY = 0;
        // Control point of the last Bézier, reflected by the smooth commands S and T.
        float controlX = 0, controlY = 0;
        // previous holds the upper-case form of the last command run, and decides whether S or T
        // reflect a control point.
        char command = ' ', previous = ' ';

        // Arguments with no letter before them repeat the last command: "L1 1 2 2" draws two
        // lines.
        while (skipSeparators()) {
            char c = data.charAt(position);
            if (Character.isLetter(c)) {
                command = c;
                position++;
            } else if (command == 'M') {
                // "M10 10 20 20" is a move to (10,10) followed by a line to (20,20).
                command = 'L';
            } else if (command == 'm') {
                // Coordinates after a move are implicit line commands.
                command = 'l';
            }
            boolean relative = Character.isLowerCase(command);
            // Relative offsets come from the current point at the start of each command, so in "l5
            // 0 5 0" the second pair is measured from (5,0) and ends at (10,0).
            float ox = relative ? x : 0, oy = relative ? y : 0;
            char upper = Character.toUpperCase(command);
            // Reflection applies only right after a curve of the same kind; after any other
            // command, S and T take the current point as the control point.
            boolean smoothQuadratic = previous == 'Q' || previous == 'T';
            boolean smoothCubic = previous == 'C' || previous == 'S';

            switch (upper) {
                case 'M':
                    x = startX = ox + number();
                    y = startY = oy + number();
                    shape.moveTo(x, y);
                    break;
                case 'L':
                    x = ox + number();
                    y = oy + number();
                    shape.lineTo(x, y);
                    break;
                case 'H':
                    x = ox + number();
                    shape.lineTo(x, y);
                    break;
                case 'V':
                    y = oy + number();
                    shape.lineTo(x, y);
                    break;
                case 'C':
                case 'S': {
                    // The first control point of S mirrors the last one through the current point:
                    // after a curve ending at (10,0) with control (8,0), it is (12,0).
                    float x1 = upper == 'S' ? (smoothCubic ? 2 * x - controlX : x) : ox + number();
                    float y1 = upper == 'S' ? (smoothCubic ? 2 * y - controlY : y) : oy + number();
                    controlX = ox + number();
                    controlY = oy + number();
                    x = ox + number();
                    y = oy + number();
                    shape.bezierCurveTo(x1, y1, controlX, controlY, x, y);
                    break;
                }
                case 'Q':
                case 'T':
                    if (upper == 'Q') {
                        controlX = ox + number();
                        controlY = oy + number();
                    } else {
                        // T without a preceding quadratic uses the current point as its control,
                        // which draws a straight segment.
                        controlX = smoothQuadratic ? 2 * x - controlX : x;
                        controlY = smoothQuadratic ? 2 * y - controlY : y;
                    }
                    x = ox + number();
                    y = oy + number();
                    shape.quadraticCurveTo(controlX, controlY, x, y);
                    break;
                case 'A': {
                    // Radii and rotation are lengths and an angle, so only the end point gets the
                    // relative offset.
                    float rx = number(), ry = number(), angle = number();
                    boolean largeArc = flag(), sweep = flag();
                    float ex = ox + number(), ey = oy + number();
                    arc(shape, x, y, rx, ry, (float) Math.toRadians(angle), largeArc, sweep, ex, ey);
                    x = ex;
                    y = ey;
                    break;
                }
                case 'Z':
                    // Z draws a closing line only when the current point is not already at the
                    // start, then moves there so the next sub-path begins at it.
                    if (x != startX || y != startY) shape.lineTo(startX, startY);
                    x = startX;
                    y = startY;
                    shape.moveTo(x, y);
                    break;
                default:
                    // An unknown letter, or a number before any command (command is still a
                    // space), ends parsing with this exception.
                    throw new IllegalArgumentException("Unknown path command '" + command + "' at " + position);
            }
            previous = upper;
        }
        return shape;
    }

    /**
     * Moves past spaces and commas; false at the end of the data.
     */
    private boolean skipSeparators() {
        while (position < data.length() && (Character.isWhitespace(data.charAt(position)) || data.charAt(position) == ',')) {
            position++;
        }
        return position < data.length();
    }

    private float number() {
        skipSeparators();
        int start = position;
        boolean dot = false, exponent = false;
        // Accepts one optional leading sign, digits, at most one dot before the exponent, and one
        // exponent with its own optional sign: "1e-2.5" reads as 1e-2, then .5.
        if (position < data.length() && (data.charAt(position) == '-' || data.charAt(position) == '+')) position++;
        while (position < data.length()) {
            char c = data.charAt(position);
            // A second dot or a sign not after an exponent starts the next number ("1.5.5", "1-2").
            if (Character.isDigit(c)) {
                position++;
            } else if (c == '.' && !dot && !exponent) {
                dot = true;
                position++;
            } else if ((c == 'e' || c == 'E') && !exponent) {
                exponent = true;
                position++;
                if (position < data.length() && (data.charAt(position) == '-' || data.charAt(position) == '+')) position++;
            } else {
                break;
            }
        }
        // When no number stands at the cursor, the substring is empty and Float.parseFloat throws
        // NumberFormatException.
        return Float.parseFloat(data.substring(start, position));
    }

    /**
     * Arc flags may be written without separators ("a1 1 0 011 1").
     */
    private boolean flag() {
        skipSeparators();
        // Reads one character and moves past it; '1' is true and anything else false, so in "011
        // 1" the flags are 0 and 1 and the end x is 1.
        return data.charAt(position++) == '1';
    }

    /**
     * Converts the endpoint form of an SVG arc to the centre form (SVG 1.1, appendix F.6.5) and adds
     * it as an ellipse curve.
     */
    private static void arc(Shape shape, float x1, float y1, float rx, float ry, float phi, boolean largeArc,
                            boolean sweep, float x2, float y2) {
        // Equal end points draw nothing, and a zero radius gives a straight line instead of an
        // arc.
        if (x1 == x2 && y1 == y2) return;
        if (rx == 0 || ry == 0) {
            shape.lineTo(x2, y2);
            return;
        }
        rx = Math.abs(rx);
        ry = Math.abs(ry);
        double cos = Math.cos(phi), sin = Math.sin(phi);
        double dx = (x1 - x2) / 2.0, dy = (y1 - y2) / 2.0;
        // px, py is half the chord, rotated into the ellipse's own axes.
        double px = cos * dx + sin * dy, py = -sin * dx + cos * dy;
        // Radii too small to reach the end point are scaled up just enough.
        double lambda = px * px / (rx * rx) + py * py / (ry * ry);
        // Example: rx = ry = 1 from (0,0) to (4,0) gives px = −2 and lambda = 4, so both radii
        // double to 2 and the arc becomes a half circle.
        if (lambda > 1) {
            rx *= (float) Math.sqrt(lambda);
            ry *= (float) Math.sqrt(lambda);
        }
        double rxs = rx * rx, rys = ry * ry;
        double numerator = rxs * rys - rxs * py * py - rys * px * px;
        // The max with zero keeps rounding from making the value under the root negative when the
        // radii were just scaled to fit; in the example above it is 0, and the centre is the chord
        // midpoint (2,0).
        double root = Math.sqrt(Math.max(0, numerator / (rxs * py * py + rys * px * px)));
        // Two ellipses pass through both points; the sign picks the centre whose arc matches the
        // large-arc and sweep flags.
        if (largeArc == sweep) root = -root;
        double cxp = root * rx * py / ry, cyp = -root * ry * px / rx;
        double cx = cos * cxp - sin * cyp + (x1 + x2) / 2.0, cy = sin * cxp + cos * cyp + (y1 + y2) / 2.0;
        // Angles are measured in the ellipse's unit-circle frame, which is the parameter the
        // ellipse curve uses.
        double start = Math.atan2((py - cyp) / ry, (px - cxp) / rx);
        double end = Math.atan2((-py - cyp) / ry, (-px - cxp) / rx);
        double delta = end - start;
        // The span is forced positive when sweep is set and negative otherwise, giving the large
        // or small arc that the chosen centre implies.
        if (sweep && delta < 0) delta += 2 * Math.PI;
        if (!sweep && delta > 0) delta -= 2 * Math.PI;

        EllipseCurve curve = new EllipseCurve((float) cx, (float) cy, rx, ry, (float) start, (float) (start + delta), !sweep, phi);
        // The curve goes straight into the curve list, and the move after it puts the current
        // point at the arc's end for the next segment.
        shape.getCurves().add(curve);
        shape.moveTo(x2, y2);
    }
}
