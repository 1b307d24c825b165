/*
 * Hands PolyhedronGeometry the 12 corners and 20 triangles of a regular icosahedron, with the
 * given radius and a detail level that defaults to 0.
 */
package com.pelmerio.bricks3dengine.geometries;

public class IcosahedronGeometry extends PolyhedronGeometry {
    public IcosahedronGeometry(float radius) {
        this(radius, 0);
    }

    public IcosahedronGeometry(float radius, int detail) {
        super(generateVertices(), generateIndices(), radius, detail);
    }

    private static float[] generateVertices() {
        // t is the golden ratio. The vertices (±1, ±t, 0), (0, ±1, ±t) and (±t, 0, ±1) form three
        // perpendicular golden rectangles, each of length sqrt(1 + t²) rather than 1.
        float t = (float) ((1 + Math.sqrt(5)) / 2);
        return new float[]{
                -1, t, 0, 1, t, 0, -1, -t, 0, 1, -t, 0,
                0, -1, t, 0, 1, t, 0, -1, -t, 0, 1, -t,
                t, 0, -1, t, 0, 1, -t, 0, -1, -t, 0, 1,
        };
    }

    private static short[] generateIndices() {
        // Three vertex numbers per face, 60 entries in all.
        return new short[]{
                0, 11, 5, 0, 5, 1, 0, 1, 7, 0, 7, 10, 0, 10, 11,
                1, 5, 9, 5, 11, 4, 11, 10, 2, 10, 7, 6, 7, 1, 8,
                3, 9, 4, 3, 4, 2, 3, 2, 6, 3, 6, 8, 3, 8, 9,
                4, 9, 5, 2, 4, 11, 6, 2, 10, 8, 6, 7, 9, 8, 1,
        };
    }
}
