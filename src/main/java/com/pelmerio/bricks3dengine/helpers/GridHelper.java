package com.pelmerio.bricks3dengine.helpers;

import com.pelmerio.bricks3dengine.material.LineMaterial;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Line;
import com.pelmerio.bricks3dengine.objects.Object3D;

import java.util.List;

/**
 * Grid lines, and snapping of positions to a grid. The default grid is 32 units, one brick.
 */
public class GridHelper {
    private static final float DEFAULT_GRID_SIZE = 32;

    public static class Options {
        public int lineColor = 0x888888;
        public int centerLineColor = 0x444444;
    }

    public static Object3D create(float size, int divisions) {
        return create(size, divisions, new Options());
    }

    /**
     * A square grid in the XZ plane, centred on the origin, with the two center lines in their own
     * color.
     */
    public static Object3D create(float size, int divisions, Options options) {
        float half = size / 2, step = size / divisions;
        float[] lines = new float[(divisions + 1) * 12];
        int offset = 0;
        for (int i = 0; i <= divisions; i++) {
            float k = -half + i * step;
            offset = putSegment(lines, offset, k, 0, -half, k, 0, half);
            offset = putSegment(lines, offset, -half, 0, k, half, 0, k);
        }
        return createObject(lines, new float[]{0, 0, -half, 0, 0, half, -half, 0, 0, half, 0, 0}, options);
    }

    /**
     * A grid of the given step on the plane through position with the normal, covering the objects
     * seen along the normal. Its lines lie where snapToGrid(point, normal, gridSize) snaps to;
     * the center lines cross at position.
     */
    public static Object3D create(Vector3 position, Vector3 normal, float gridSize, List<Object3D> objects, Options options) {
        Vector3 u = new Vector3(), v = new Vector3(), n = normal.clone().normalize();
        planeAxes(n, u, v);
        Box3 bounds = new Box3(), box = new Box3();
        for (Object3D object : objects) bounds.union(box.setFromObject(object));
        float uMin = Float.POSITIVE_INFINITY, uMax = Float.NEGATIVE_INFINITY, vMin = uMin, vMax = uMax;
        Vector3 corner = new Vector3();
        for (int i = 0; i < 8; i++) {
            corner.set((i & 1) == 0 ? bounds.min.x : bounds.max.x, (i & 2) == 0 ? bounds.min.y : bounds.max.y,
                    (i & 4) == 0 ? bounds.min.z : bounds.max.z);
            uMin = Math.min(uMin, corner.dot(u));
            uMax = Math.max(uMax, corner.dot(u));
            vMin = Math.min(vMin, corner.dot(v));
            vMax = Math.max(vMax, corner.dot(v));
        }
        uMin = (float) Math.floor(uMin / gridSize) * gridSize;
        vMin = (float) Math.floor(vMin / gridSize) * gridSize;
        // Lifted a little off the surface so the lines don't fight with it for depth.
        float depth = position.dot(n) + 0.5f;
        int uCount = (int) Math.ceil((uMax - uMin) / gridSize) + 1, vCount = (int) Math.ceil((vMax - vMin) / gridSize) + 1;
        uMax = uMin + (uCount - 1) * gridSize;
        vMax = vMin + (vCount - 1) * gridSize;
        float[] lines = new float[(uCount + vCount) * 6];
        int offset = 0;
        for (int i = 0; i < uCount; i++) offset = putPlaneSegment(lines, offset, u, v, n, uMin + i * gridSize, vMin, uMin + i * gridSize, vMax, depth);
        for (int i = 0; i < vCount; i++) offset = putPlaneSegment(lines, offset, u, v, n, uMin, vMin + i * gridSize, uMax, vMin + i * gridSize, depth);
        float pu = position.dot(u), pv = position.dot(v);
        float[] centerLines = new float[12];
        putPlaneSegment(centerLines, putPlaneSegment(centerLines, 0, u, v, n, pu, vMin, pu, vMax, depth), u, v, n, uMin, pv, uMax, pv, depth);
        return createObject(lines, centerLines, options);
    }

    /**
     * The centre of the grid cell that holds value, where a box one step wide lies with its sides on
     * the grid. A negative step gives the same cells.
     */
    public static float snapToGrid(float value, float gridSize) {
        return (float) Math.floor(value / gridSize) * gridSize + gridSize / 2;
    }

    private static float roundToGrid(float value, float gridSize) {
        return Math.round(value / gridSize) * gridSize;
    }

    /**
     * Moves a box of the size centred on position so its sides lie on the default grid.
     */
    public static void snapToGrid(Vector3 position, Vector3 size) {
        snapToGrid(position, DEFAULT_GRID_SIZE, size);
    }

    public static void snapToGrid(Vector3 position, float gridSize, Vector3 size) {
        snapToGrid(position, new Vector3(gridSize), size);
    }

    /**
     * Moves a box of the size centred on position so its sides lie on a grid with a step per axis.
     */
    public static void snapToGrid(Vector3 position, Vector3 gridSize, Vector3 size) {
        for (int i = 0; i < 3; i++) {
            float half = size.getValueAt(i) / 2;
            position.setValueAt(i, roundToGrid(position.getValueAt(i) - half, gridSize.getValueAt(i)) + half);
        }
    }

    /**
     * Snaps the point within the plane of the normal to the grid lines create(position, normal, …)
     * draws; the distance along the normal is kept.
     */
    public static void snapToGrid(Vector3 point, Vector3 normal, float gridSize) {
        Vector3 u = new Vector3(), v = new Vector3();
        planeAxes(normal.clone().normalize(), u, v);
        float pu = point.dot(u), pv = point.dot(v);
        point.multiplyAdd(roundToGrid(pu, gridSize) - pu, u).multiplyAdd(roundToGrid(pv, gridSize) - pv, v);
    }

    /**
     * Two unit axes spanning the plane of the unit normal, along world axes when the normal is.
     */
    private static void planeAxes(Vector3 normal, Vector3 u, Vector3 v) {
        u.copy(Math.abs(normal.y) < 0.9f ? Vector3.up : Vector3.right).cross(normal).normalize();
        v.crossVectors(normal, u);
    }

    private static Object3D createObject(float[] lines, float[] centerLines, Options options) {
        Object3D object = new Object3D();
        object.addChild(new Line(lines, new LineMaterial(options.lineColor)));
        object.addChild(new Line(centerLines, new LineMaterial(options.centerLineColor)));
        return object;
    }

    private static int putSegment(float[] array, int offset, float x1, float y1, float z1, float x2, float y2, float z2) {
        array[offset] = x1;
        array[offset + 1] = y1;
        array[offset + 2] = z1;
        array[offset + 3] = x2;
        array[offset + 4] = y2;
        array[offset + 5] = z2;
        return offset + 6;
    }

    private static int putPlaneSegment(float[] array, int offset, Vector3 u, Vector3 v, Vector3 n, float u1, float v1, float u2, float v2, float depth) {
        Vector3 a = new Vector3().multiplyAdd(u1, u).multiplyAdd(v1, v).multiplyAdd(depth, n);
        Vector3 b = new Vector3().multiplyAdd(u2, u).multiplyAdd(v2, v).multiplyAdd(depth, n);
        return putSegment(array, offset, a.x, a.y, a.z, b.x, b.y, b.z);
    }
}
