/*
 * Computes the convex hull of a unit cube's eight corners plus two interior points with QuickHull.
 * It checks the hull's vertices, its faces with and without triangulation, the non-indexed
 * geometry and the volume.
 */
package com.pelmerio.bricks3dengine.extras.quickhull;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class QuickHullTest {

    @Test
    public void cubeCornersGiveSixQuadsOrTwelveTriangles() {
        float[] points = {0, 0, 0, 1, 0, 0, 0, 1, 0, 1, 1, 0, 0, 0, 1, 1, 0, 1, 0, 1, 1, 1, 1, 1,
                0.5f, 0.5f, 0.5f, 0.2f, 0.7f, 0.4f};
        QuickHull hull = new QuickHull().compute(points);

        // Inner points are not hull vertices.
        assertEquals(8, hull.getVertices().length);
        assertEquals(6, hull.getFaces(false).length);
        assertEquals(12, hull.getFaces(true).length);
        // 12 unshared triangles of 3 vertices each give 36.
        assertEquals(36, hull.getGeometry(false).vertices.count());
        assertEquals(1, hull.getGeometry().getVolume(), 1e-5);
    }
}
