package com.pelmerio.bricks3dengine.extras.quickhull;

import com.github.quickhull3d.Point3d;
import com.github.quickhull3d.QuickHull3D;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.List;

/**
 * Convex hull of a point cloud, handed on to quickhull3d. Coplanar hull triangles are merged into
 * polygons; faces are wound counter-clockwise seen from outside.
 */
public class QuickHull {
    /**
     * Angle tolerance, in degrees, of {@link #getGeometry()} when it smooths the hull.
     */
    private static final float SMOOTH_ANGLE = 35;

    private final QuickHull3D hull = new QuickHull3D();
    private Vector3[] vertices = new Vector3[0];
    private int[][] faces = new int[0][];

    /**
     * Computes the hull of x, y, z triples. Throws IllegalArgumentException for fewer than four
     * points or points that are all coplanar.
     */
    public QuickHull compute(float[] points) {
        double[] coordinates = new double[points.length - points.length % 3];
        for (int i = 0; i < coordinates.length; i++) coordinates[i] = points[i];
        hull.build(coordinates);
        Point3d[] hullVertices = hull.getVertices();
        vertices = new Vector3[hullVertices.length];
        for (int i = 0; i < vertices.length; i++) {
            vertices[i] = new Vector3((float) hullVertices[i].x, (float) hullVertices[i].y, (float) hullVertices[i].z);
        }
        faces = hull.getFaces();
        return this;
    }

    public QuickHull compute(List<Vector3> points) {
        return compute(points.toArray(new Vector3[0]));
    }

    public QuickHull compute(Vector3[] points) {
        float[] array = new float[points.length * 3];
        for (int i = 0; i < points.length; i++) points[i].toArray(array, i * 3);
        return compute(array);
    }

    /**
     * The hull's vertices; {@link #getFaces(boolean)} indexes into them.
     */
    public Vector3[] getVertices() {
        return vertices;
    }

    /**
     * Each face as indices into {@link #getVertices()}: whole polygons, or fans of triangles when
     * triangulate is set.
     */
    public short[][] getFaces(boolean triangulate) {
        int count = 0;
        for (int[] face : faces) count += triangulate ? face.length - 2 : 1;
        short[][] result = new short[count][];
        int r = 0;
        for (int[] face : faces) {
            if (!triangulate) {
                result[r] = new short[face.length];
                for (int i = 0; i < face.length; i++) result[r][i] = (short) face[i];
                r++;
            } else {
                for (int i = 1; i + 1 < face.length; i++) {
                    result[r++] = new short[]{(short) face[0], (short) face[i], (short) face[i + 1]};
                }
            }
        }
        return result;
    }

    /**
     * The hull as a geometry with vertex normals that stay hard across edges sharper than 35
     * degrees.
     */
    public Geometry getGeometry() {
        return getGeometry(true);
    }

    /**
     * The hull as triangles; without smoothing every triangle has its own vertices and flat normal.
     */
    public Geometry getGeometry(boolean smooth) {
        short[][] triangles = getFaces(true);
        float[] positions = new float[triangles.length * 9];
        int offset = 0;
        for (short[] triangle : triangles) {
            for (short index : triangle) {
                vertices[index].toArray(positions, offset);
                offset += 3;
            }
        }
        Geometry geometry = new Geometry().setVertices(positions).computeVertexNormals();
        return smooth ? geometry.mergeVertices(SMOOTH_ANGLE) : geometry;
    }
}
