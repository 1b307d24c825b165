package com.pelmerio.bricks3dengine.extras;

import com.pelmerio.bricks3dengine.math.Vector;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.List;

/**
 * Polygon triangulation (ear clipping with hole bridging), handed on to earcut4j. Only x and y of
 * the points are read.
 */
public abstract class Earcut {

    /**
     * Triangulates a contour followed by its holes. holeIndices holds the index in points where
     * each hole starts, or is null. Every triangle is returned as three indices into points, wound
     * counter-clockwise (Y up) whatever the winding of the input.
     */
    public static int[][] triangulate(List<? extends Vector<?>> points, int[] holeIndices) {
        double[] data = new double[points.size() * 2];
        for (int i = 0; i < points.size(); i++) {
            Vector<?> point = points.get(i);
            if (point instanceof Vector2) {
                data[i * 2] = ((Vector2) point).x;
                data[i * 2 + 1] = ((Vector2) point).y;
            } else {
                data[i * 2] = ((Vector3) point).x;
                data[i * 2 + 1] = ((Vector3) point).y;
            }
        }

        List<Integer> indices = earcut4j.Earcut.earcut(data, holeIndices != null && holeIndices.length > 0 ? holeIndices : null, 2);
        int[][] triangles = new int[indices.size() / 3][];
        for (int t = 0; t < triangles.length; t++) {
            int a = indices.get(t * 3), b = indices.get(t * 3 + 1), c = indices.get(t * 3 + 2);
            double cross = (data[b * 2] - data[a * 2]) * (data[c * 2 + 1] - data[a * 2 + 1])
                    - (data[b * 2 + 1] - data[a * 2 + 1]) * (data[c * 2] - data[a * 2]);
            triangles[t] = cross < 0 ? new int[]{a, c, b} : new int[]{a, b, c};
        }
        return triangles;
    }
}
