package com.pelmerio.bricks3dengine.geometries;

import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.ArrayList;

/**
 * A flat disc in the XY plane facing +Z: a centre vertex and segments + 1 rim vertices.
 */
public class CircleGeometry extends IndexedGeometry {
    /**
     * Points per full turn of {@link #generateVertices}.
     */
    private static final int OUTLINE_SEGMENTS = 64;

    public CircleGeometry(float radius, int segments) {
        float[] positions = new float[(segments + 2) * 3];
        float[] normals = new float[(segments + 2) * 3];
        float[] uvs = new float[(segments + 2) * 2];
        short[] indices = new short[segments * 3];
        uvs[0] = 0.5f;
        uvs[1] = 0.5f;
        normals[2] = 1;

        for (int s = 0; s <= segments; s++) {
            double theta = 2 * Math.PI * s / segments;
            float cos = (float) Math.cos(theta), sin = (float) Math.sin(theta);
            int v = s + 1;
            positions[v * 3] = radius * cos;
            positions[v * 3 + 1] = radius * sin;
            normals[v * 3 + 2] = 1;
            uvs[v * 2] = (cos + 1) / 2;
            uvs[v * 2 + 1] = (sin + 1) / 2;
        }

        for (int s = 0; s < segments; s++) {
            indices[s * 3] = (short) (s + 1);
            indices[s * 3 + 1] = (short) (s + 2);
            indices[s * 3 + 2] = 0;
        }

        setVertices(positions);
        setNormals(normals);
        setUVs(uvs);
        setIndices(indices);
    }

    /**
     * Points of a circle (or of its first arc fraction: 0.5 is a half circle) of the given radius
     * around the origin, in the plane perpendicular to axis, ready for a line strip.
     */
    public static ArrayList<Vector3> generateVertices(float radius, Vector3 axis, float arc) {
        Vector3 normal = axis.clone().normalize();
        // u is any unit vector perpendicular to the axis, and v completes the right-handed basis.
        Vector3 u = Math.abs(normal.y) > 0.9f ? new Vector3(1, 0, 0) : new Vector3(0, 1, 0);
        u.sub(normal.clone().multiply(u.dot(normal))).normalize();
        Vector3 v = normal.clone().cross(u);

        int segments = Math.max(1, Math.round(OUTLINE_SEGMENTS * arc));
        ArrayList<Vector3> points = new ArrayList<>(segments + 1);
        for (int s = 0; s <= segments; s++) {
            double theta = 2 * Math.PI * arc * s / segments;
            float cos = (float) Math.cos(theta) * radius, sin = (float) Math.sin(theta) * radius;
            points.add(new Vector3(u.x * cos + v.x * sin, u.y * cos + v.y * sin, u.z * cos + v.z * sin));
        }
        return points;
    }
}
