package com.pelmerio.bricks3dengine.geometries;

import com.pelmerio.bricks3dengine.core.ArrayUtils;

/**
 * A polyhedron is a solid in three dimensions with flat polygonal faces, straight edges and sharp corners or vertices.
 * A truncated icosahedron is an Archimedean solid, one of 13 (15 including the 2 chiral forms) convex isogonal
 * nonprismatic solids whose faces are two or more types of regular polygons.
 *
 * It has 12 regular pentagonal faces, 20 regular hexagonal faces, 60 vertices and 90 edges.
 */
public class TruncatedIcosahedronGeometry extends PolyhedronGeometry {
    /**
     * Creates a new truncated icosahedron geometry.
     *
     * @param radius the radius of the truncated icosahedron.
     */
    public TruncatedIcosahedronGeometry(float radius) {
        // Defaults to detail 0 and group range 0, which keeps all 32 faces.
        this(radius, 0, 0);
    }

    /**
     * Creates a new truncated icosahedron geometry.
     *
     * @param radius       the radius of the truncated icosahedron.
     * @param detail       the level of detail. Allows you to create geometries with more vertices,
     *                     which results in more detailed shapes becoming curved. (default is 0).
     * @param groupsURange the range for the groups (faces) that will be created: 0 for all faces,
     *                     1 for the pentagonal faces only, 2 for the hexagonal faces only.
     */
    public TruncatedIcosahedronGeometry(float radius, int detail, int groupsURange) {
        super(generateVertices(), generateIndices(groupsURange), radius, detail);
    }

    /**
     * Generate the vertices to be used inside the geometry.
     *
     * @return the array with the vertices.
     */
    public static float[] generateVertices() {
        // The golden ratio, about 1.618. Every coordinate below is built from it, and all 60
        // points lie at the same distance from the origin. For example, (0, 1, 3p) gives 1 + 9p² ≈
        // 24.56, and (2, 1 + 2p, p) also gives 4 + 17.94 + 2.62 ≈ 24.56.
        float p = (float) ((1 + Math.sqrt(5)) / 2);

        // 180 floats, read as 60 x, y, z triples. A vertex's index is its triple's position, and
        // getFaces refers to vertices by that index, so reordering the triples breaks every face.
        return new float[]
                {0, 1, 3 * p, 0, 1, -3 * p, 0, -1, 3 * p, 0, -1, -3 * p,
                        1, 3 * p, 0, 1, -3 * p, 0, -1, 3 * p, 0, -1, -3 * p, 0,
                        3 * p, 0, 1, -3 * p, 0, 1, 3 * p, 0, -1, -3 * p, 0, -1,
                        2, 1 + 2 * p, p, 2, 1 + 2 * p, -p, 2, -(1 + 2 * p), p, -2, 1 + 2 * p, p,
                        2, -(1 + 2 * p), -p, -2, 1 + 2 * p, -p, -2, -(1 + 2 * p), p, -2, -(1 + 2 * p), -p,
                        1 + 2 * p, p, 2, 1 + 2 * p, -p, 2, -(1 + 2 * p), p, 2, 1 + 2 * p, p, -2,
                        -(1 + 2 * p), -p, 2, 1 + 2 * p, -p, -2, -(1 + 2 * p), p, -2, -(1 + 2 * p), -p, -2,
                        p, 2, 1 + 2 * p, -p, 2, 1 + 2 * p, p, 2, -(1 + 2 * p), p, -2, 1 + 2 * p,
                        -p, 2, -(1 + 2 * p), -p, -2, 1 + 2 * p, p, -2, -(1 + 2 * p), -p, -2, -(1 + 2 * p),
                        1, 2 + p, 2 * p, 1, 2 + p, -2 * p, 1, -(2 + p), 2 * p, -1, 2 + p, 2 * p,
                        1, -(2 + p), -2 * p, -1, 2 + p, -2 * p, -1, -(2 + p), 2 * p, -1, -(2 + p), -2 * p,
                        2 + p, 2 * p, 1, 2 + p, -2 * p, 1, -(2 + p), 2 * p, 1, 2 + p, 2 * p, -1,
                        -(2 + p), -2 * p, 1, 2 + p, -2 * p, -1, -(2 + p), 2 * p, -1, -(2 + p), -2 * p, -1,
                        2 * p, 1, 2 + p, -2 * p, 1, 2 + p, 2 * p, 1, -(2 + p), 2 * p, -1, 2 + p,
                        -2 * p, 1, -(2 + p), -2 * p, -1, 2 + p, 2 * p, -1, -(2 + p), -2 * p, -1, -(2 + p)};
    }

    /**
     * Triangulate the faces into indices.
     *
     * @param faces the faces you want to triangulate.
     * @param from  the initial face.
     * @param to    the end face.
     * @return the triangulated array.
     */
    private static short[] triangulate(short[][] faces, int from, int to) {
        // Fan triangulation from each face's first vertex, over faces from inclusive to to
        // exclusive. A pentagon gives 3 triangles (9 indices) and a hexagon gives 4 (12 indices).
        // The winding follows the face's vertex order.
        int length = 0;
        // For the full range, 12 × 9 + 20 × 12 = 348 indices.
        for (int i = from; i < to; i++)
            length += (faces[i].length - 2) * 3;

        int index = 0;
        short[] array = new short[length];
        for (int k = from; k < to; k++) {
            for (int l = 0; l < faces[k].length - 2; l++) {
                array[index++] = faces[k][0];
                array[index++] = faces[k][l + 1];
                array[index++] = faces[k][l + 2];
            }
        }
        return array;
    }

    /**
     * Get the faces of the geometry.
     *
     * @return the array with the faces.
     */
    public static short[][] getFaces() {
        // The first 12 rows are the pentagons and the next 20 are the hexagons. generateIndices
        // splits the rows at 12, so this order must be kept. A new array is built on each call.
        return new short[][]{
                {0, 28, 36, 39, 29},
                {1, 32, 41, 37, 30},
                {2, 33, 42, 38, 31},
                {3, 34, 40, 43, 35},
                {4, 12, 44, 47, 13},
                {5, 16, 49, 45, 14},
                {6, 17, 50, 46, 15},
                {7, 18, 48, 51, 19},
                {8, 20, 52, 55, 21},
                {9, 24, 57, 53, 22},
                {10, 25, 58, 54, 23},
                {11, 26, 56, 59, 27},
                {0, 2, 31, 55, 52, 28},
                {0, 29, 53, 57, 33, 2},
                {1, 3, 35, 59, 56, 32},
                {1, 30, 54, 58, 34, 3},
                {4, 6, 15, 39, 36, 12},
                {4, 13, 37, 41, 17, 6},
                {5, 7, 19, 43, 40, 16},
                {5, 14, 38, 42, 18, 7},
                {8, 10, 23, 47, 44, 20},
                {8, 21, 45, 49, 25, 10},
                {9, 11, 27, 51, 48, 24},
                {9, 22, 46, 50, 26, 11},
                {12, 36, 28, 52, 20, 44},
                {13, 47, 23, 54, 30, 37},
                {14, 45, 21, 55, 31, 38},
                {15, 46, 22, 53, 29, 39},
                {16, 40, 34, 58, 25, 49},
                {17, 41, 32, 56, 26, 50},
                {18, 42, 33, 57, 24, 48},
                {19, 51, 27, 59, 35, 43}
        };
    }

    /**
     * Generates the indices to use with the vertices.
     *
     * @param groupsURange the groups to use.
     * @return the array with the indices.
     */
    public static short[] generateIndices(int groupsURange) {
        // With any range other than 0, 1 or 2, both branches are skipped and null is returned. For
        // range 0, the pentagon indices come before the hexagon indices.
        short[] indices = null;
        short[][] faces = getFaces();

        if (groupsURange == 0 || groupsURange == 1) {
            short[] facesPentagonal = triangulate(faces, 0, 12);
            indices = ArrayUtils.addAll(indices, facesPentagonal);
        }

        if (groupsURange == 0 || groupsURange == 2) {
            short[] facesHexagonal = triangulate(faces, 12, faces.length);
            indices = ArrayUtils.addAll(indices, facesHexagonal);
        }

        return indices;
    }
}
