/*
 * Parses SVG path data with SVGPathParser into a Shape, then either reads its points with
 * getPoints(2) or splits it with toShapes. assertPoints compares a point list with a flat x, y
 * list, allowing 1e-3 per point.
 */
package com.pelmerio.bricks3dengine.extras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelmerio.bricks3dengine.extras.shape.Shape;
import com.pelmerio.bricks3dengine.math.Vector2;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class SVGPathParserTest {

    private static void assertPoints(List<Vector2> points, float... expected) {
        // The list's text is the failure message, so a mismatch prints every actual point. The
        // count must equal half the number of expected values.
        assertEquals(points.toString(), expected.length / 2, points.size());
        for (int i = 0; i < points.size(); i++) {
            assertTrue(points.toString(), points.get(i).isAlmostEquals(new Vector2(expected[i * 2], expected[i * 2 + 1]), 1e-3f));
        }
    }

    @SuppressWarnings("unchecked")
    @Test
    public void pathDataGivesItsPointsAndSubPaths() {
        // Absolute and relative commands, an implicit line after a move, packed numbers and
        // arc flags, and a second sub-path inside the first.
        Shape shape = new SVGPathParser().parse("M10,10h20V30 L10 30z m5-15 5 0-5-5z M12,22 a2 2 0 012 2");

        // With 2 as argument, the arc comes out as its two ends plus one point between them, while
        // straight segments give only their corners.
        ArrayList<Vector2> points = shape.getPoints(2);
        // h20 and V30 lead to (30, 10) and (30, 30), and z closes back to (10, 10).
        assertPoints(points.subList(0, 5), 10, 10, 30, 10, 30, 30, 10, 30, 10, 10);
        // After z the pen is back at (10, 10), so m5-15 starts at (15, −5). The following pairs
        // are relative lines, +5,0 to (20, −5) and then −5,−5 to (15, −10), and z closes the path.
        assertPoints(points.subList(5, 9), 15, -5, 20, -5, 15, -10, 15, -5);
        // A quarter arc of radius 2 around (12, 24), from (12, 22) to (14, 24).
        assertPoints(points.subList(9, 12), 12, 22, 13.414f, 22.586f, 14, 24);

        // The second square lies inside the first and becomes its hole, while the triangle at x =
        // 20 stands on its own, which gives two shapes.
        List<Shape> shapes = new SVGPathParser().parse("M0 0H10V10H0Z M2 2H4V4H2Z M20 0H22V2Z").toShapes();
        assertEquals(2, shapes.size());
        assertEquals(1, shapes.get(0).getHolesPoints(1).size());
        assertEquals(0, shapes.get(1).getHolesPoints(1).size());
    }
}
