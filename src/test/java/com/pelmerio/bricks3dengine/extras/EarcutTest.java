/*
 * Triangulates a clockwise square with a square hole through Earcut.triangulate, where the int
 * array gives the index at which each hole's points start. Every triangle must wind
 * counter-clockwise, shown by a positive cross product, and the areas must add up to the outer
 * square minus the hole.
 */
package com.pelmerio.bricks3dengine.extras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelmerio.bricks3dengine.math.Vector2;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class EarcutTest {

    @Test
    public void squareWithHoleGivesEightCounterClockwiseTriangles() {
        // A clockwise 10 × 10 square, then a 4 × 4 hole starting at index 4.
        List<Vector2> points = Arrays.asList(
                new Vector2(0, 0), new Vector2(0, 10), new Vector2(10, 10), new Vector2(10, 0),
                new Vector2(3, 3), new Vector2(7, 3), new Vector2(7, 7), new Vector2(3, 7));
        int[][] triangles = Earcut.triangulate(points, new int[]{4});

        // n outer + n hole points give n + n + 2 - 2 = 8 triangles covering 100 - 16.
        assertEquals(8, triangles.length);
        float area = 0;
        for (int[] t : triangles) {
            Vector2 a = points.get(t[0]), b = points.get(t[1]), c = points.get(t[2]);
            // The cross product of edges a→b and a→c is twice the signed area: for (0, 0), (10,
            // 0), (10, 10) it is 100, so the area is 50.
            float doubled = Vector2.cross(b.x - a.x, b.y - a.y, c.x - a.x, c.y - a.y);
            assertTrue(doubled > 0);
            area += doubled / 2;
        }
        assertEquals(84, area, 1e-3f);
    }
}
