package com.pelmerio.bricks3dengine.extras;

import com.pelmerio.bricks3dengine.core.FloatList;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Box3;

import java.util.HashMap;

/**
 * Reduces a mesh by vertex clustering: positions are snapped to the cells of a grid, each cell is
 * replaced by the mean of its vertices, and triangles that collapse are dropped.
 */
public class GeometrySimplifier {
    private static final int SEARCH_STEPS = 16;

    /**
     * Returns a new non-indexed geometry (positions and flat normals) with about density times
     * the number of distinct vertices of the given one.
     */
    public Geometry simplify(Geometry geometry, float density) {
        Geometry source = geometry.toNonIndexed();
        float[] v = source.vertices.array();
        Box3 box = source.computeBoundingBox();
        float extent = Math.max(box.max.x - box.min.x, Math.max(box.max.y - box.min.y, box.max.z - box.min.z));
        int target = Math.max(4, Math.round(countCells(v, box, extent / 1e6f, null) * density));

        // Binary search on the cell size for the coarsest grid that still keeps target cells.
        float low = extent / 1e6f, high = extent;
        for (int step = 0; step < SEARCH_STEPS; step++) {
            float middle = (low + high) / 2;
            if (countCells(v, box, middle, null) >= target) low = middle;
            else high = middle;
        }

        HashMap<Long, float[]> cells = new HashMap<>();
        countCells(v, box, low, cells);
        FloatList positions = new FloatList();
        long[] keys = new long[3];
        for (int t = 0; t + 8 < v.length; t += 9) {
            for (int i = 0; i < 3; i++) keys[i] = key(v, t + i * 3, box, low);
            if (keys[0] == keys[1] || keys[1] == keys[2] || keys[0] == keys[2]) continue;
            for (long key : keys) {
                float[] cell = cells.get(key);
                positions.add(cell[0] / cell[3], cell[1] / cell[3], cell[2] / cell[3]);
            }
        }
        return new Geometry().setVertices(positions.toArray()).computeVertexNormals();
    }

    /**
     * Number of occupied cells; fills cells with {sum x, sum y, sum z, count} when given.
     */
    private static int countCells(float[] v, Box3 box, float size, HashMap<Long, float[]> cells) {
        HashMap<Long, float[]> map = cells != null ? cells : new HashMap<>();
        for (int p = 0; p + 2 < v.length; p += 3) {
            float[] cell = map.get(key(v, p, box, size));
            if (cell == null) map.put(key(v, p, box, size), cell = new float[4]);
            cell[0] += v[p];
            cell[1] += v[p + 1];
            cell[2] += v[p + 2];
            cell[3]++;
        }
        return map.size();
    }

    private static long key(float[] v, int p, Box3 box, float size) {
        long x = (long) ((v[p] - box.min.x) / size), y = (long) ((v[p + 1] - box.min.y) / size), z = (long) ((v[p + 2] - box.min.z) / size);
        return (x * 2097152 + y) * 2097152 + z;
    }
}
