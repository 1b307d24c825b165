package com.pelmerio.bricks3dengine.geometries;

import com.pelmerio.bricks3dengine.core.ShortList;
import com.pelmerio.bricks3dengine.math.Vector2;

import java.util.List;

/**
 * Turns a profile (x = radius, y = height) a full circle around the Y axis. A profile going up
 * gives faces that look outwards.
 */
public class LatheGeometry extends IndexedGeometry {
    public LatheGeometry(List<Vector2> points, int segments) {
        int n = points.size();
        float[] positions = new float[(segments + 1) * n * 3];
        float[] uvs = new float[(segments + 1) * n * 2];

        for (int i = 0, v = 0; i <= segments; i++) {
            double phi = 2 * Math.PI * i / segments;
            float sin = (float) Math.sin(phi), cos = (float) Math.cos(phi);
            for (int j = 0; j < n; j++, v++) {
                Vector2 p = points.get(j);
                positions[v * 3] = p.x * sin;
                positions[v * 3 + 1] = p.y;
                positions[v * 3 + 2] = p.x * cos;
                uvs[v * 2] = i / (float) segments;
                uvs[v * 2 + 1] = j / (float) (n - 1);
            }
        }

        ShortList indices = new ShortList();
        for (int i = 0; i < segments; i++) {
            for (int j = 0; j < n - 1; j++) {
                short a = (short) (j + i * n), b = (short) (a + n), c = (short) (b + 1), d = (short) (a + 1);
                // A profile point on the axis collapses one triangle of each quad touching it.
                if (points.get(j).x != 0) indices.add(a, b, d);
                if (points.get(j + 1).x != 0) indices.add(c, d, b);
            }
        }

        setVertices(positions);
        setUVs(uvs);
        setIndices(indices.toArray());
        computeVertexNormals();

        // The first and last columns sit on the same seam; each saw only one side of it.
        float[] normals = this.normals.array();
        for (int j = 0; j < n; j++) {
            int first = j * 3, last = (segments * n + j) * 3;
            float x = normals[first] + normals[last], y = normals[first + 1] + normals[last + 1], z = normals[first + 2] + normals[last + 2];
            float length = (float) Math.sqrt(x * x + y * y + z * z);
            if (length == 0) continue;
            normals[first] = normals[last] = x / length;
            normals[first + 1] = normals[last + 1] = y / length;
            normals[first + 2] = normals[last + 2] = z / length;
        }
    }
}
