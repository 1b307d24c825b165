package com.pelmerio.bricks3dengine.extras;

import com.pelmerio.bricks3dengine.core.FloatArrayBuffer;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Plane;

import java.util.ArrayList;
import java.util.List;

/**
 * Cuts a geometry with a plane and keeps the part on the side the plane's normal points to. Cut
 * triangles are split along the plane; the cut itself is left open.
 */
public abstract class GeometrySlicer {

    /**
     * Returns a new non-indexed geometry. Positions, normals, UVs and tangents of new vertices are
     * interpolated; groups and bone indices come from the kept corner of the cut edge.
     */
    public static Geometry slice(Geometry geometry, Plane plane) {
        Geometry source = geometry.toNonIndexed();
        Geometry result = new Geometry();
        FloatArrayBuffer[] in = {source.vertices, source.normals, source.uvs, source.tangents, source.groups, source.boneIndices};
        FloatArrayBuffer[] out = {result.vertices, result.normals, result.uvs, result.tangents, result.groups, result.boneIndices};
        List<List<Float>> values = new ArrayList<>();
        for (int b = 0; b < in.length; b++) values.add(new ArrayList<>());
        float[] v = source.vertices.array();
        float nx = plane.normal.x, ny = plane.normal.y, nz = plane.normal.z;

        for (int t = 0; t + 2 < source.vertices.count(); t += 3) {
            float[] distance = new float[3];
            for (int i = 0; i < 3; i++) {
                int p = (t + i) * 3;
                distance[i] = nx * v[p] + ny * v[p + 1] + nz * v[p + 2] + plane.constant;
            }
            // The clipped polygon as (vertex, next vertex, weight of next) triples.
            List<float[]> polygon = new ArrayList<>();
            for (int i = 0; i < 3; i++) {
                int j = (i + 1) % 3;
                if (distance[i] >= 0) polygon.add(new float[]{t + i, t + i, 0});
                if (distance[i] >= 0 != distance[j] >= 0 && distance[i] != 0 && distance[j] != 0) {
                    float weight = distance[i] / (distance[i] - distance[j]);
                    polygon.add(distance[i] > 0 ? new float[]{t + i, t + j, weight} : new float[]{t + j, t + i, 1 - weight});
                }
            }
            for (int i = 1; i + 1 < polygon.size(); i++) {
                for (float[] corner : new float[][]{polygon.get(0), polygon.get(i), polygon.get(i + 1)}) {
                    for (int b = 0; b < in.length; b++) {
                        if (in[b].isEmpty()) continue;
                        int size = in[b].getItemSize();
                        float[] array = in[b].array();
                        int a = (int) corner[0] * size, c = (int) corner[1] * size;
                        // Only the first four buffers are continuous; the others are labels.
                        float weight = b < 4 ? corner[2] : 0;
                        for (int k = 0; k < size; k++) values.get(b).add(array[a + k] + (array[c + k] - array[a + k]) * weight);
                    }
                }
            }
        }

        for (int b = 0; b < in.length; b++) {
            if (in[b].isEmpty()) continue;
            float[] array = new float[values.get(b).size()];
            for (int i = 0; i < array.length; i++) array[i] = values.get(b).get(i);
            out[b].setItemSize(in[b].getItemSize());
            out[b].put(array);
            out[b].setNeedsUpdate(true);
        }
        result.setTag(source.getTag());
        return result;
    }
}
