package com.pelmerio.bricks3dengine.ai.navmesh;

import com.pelmerio.bricks3dengine.math.Plane;
import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.Random;

/**
 * One convex polygon of a navigation mesh, with the plane it lies in (normal facing up).
 */
public class Region {
    public final Plane plane = new Plane();
    public final Vector3[] vertices;
    private final float[] fanAreas;
    private final float area;
    private final Random random;

    Region(Vector3[] vertices, Random random) {
        this.vertices = vertices;
        this.random = random;
        // Newell's normal is robust for any convex polygon, whichever way it is wound.
        Vector3 normal = new Vector3(), centroid = new Vector3();
        for (int i = 0; i < vertices.length; i++) {
            Vector3 a = vertices[i], b = vertices[(i + 1) % vertices.length];
            normal.add((a.y - b.y) * (a.z + b.z), (a.z - b.z) * (a.x + b.x), (a.x - b.x) * (a.y + b.y));
            centroid.add(a);
        }
        if (normal.y < 0) normal.negate();
        plane.setFromNormalAndCoplanarPoint(normal.normalize(), centroid.divide(vertices.length));
        // Cumulative areas of the triangle fan from vertex 0, for picking points evenly.
        fanAreas = new float[Math.max(0, vertices.length - 2)];
        float sum = 0;
        Vector3 ab = new Vector3(), ac = new Vector3();
        for (int i = 0; i < fanAreas.length; i++) {
            ab.subVectors(vertices[i + 1], vertices[0]);
            ac.subVectors(vertices[i + 2], vertices[0]);
            sum += ab.cross(ac).length() * 0.5f;
            fanAreas[i] = sum;
        }
        area = sum;
    }

    public float getArea() {
        return area;
    }

    /**
     * The height of the region's plane above x, z.
     */
    public float getHeightAt(float x, float z) {
        Vector3 n = plane.normal;
        return -(n.x * x + n.z * z + plane.constant) / n.y;
    }

    /**
     * A point taken evenly at random inside the polygon.
     */
    public Vector3 randomPoint() {
        float pick = random.nextFloat() * area;
        int triangle = 0;
        while (triangle < fanAreas.length - 1 && fanAreas[triangle] < pick) triangle++;
        float u = random.nextFloat(), v = random.nextFloat();
        if (u + v > 1) {
            u = 1 - u;
            v = 1 - v;
        }
        Vector3 a = vertices[0], b = vertices[triangle + 1], c = vertices[triangle + 2];
        return new Vector3().copy(a).multiplyAdd(u, new Vector3().subVectors(b, a)).multiplyAdd(v, new Vector3().subVectors(c, a));
    }
}
