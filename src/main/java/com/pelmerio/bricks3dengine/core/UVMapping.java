package com.pelmerio.bricks3dengine.core;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.Vector3;

/**
 * Texture coordinates for geometries: transforming existing UVs into a texture region, and
 * projections (cube, cylinder, sphere, plane) that create them. Every mapping ends with the same
 * steps from Options: flips, padding, scale, then offset.
 */
public class UVMapping {
    private static final Vector3 tmp = new Vector3(), normal = new Vector3();
    private static final Vector3 axisU = new Vector3(), axisV = new Vector3();
    private static final Vector3 min = new Vector3(), size = new Vector3();

    /**
     * Maps the existing UVs of the vertices from options.vertexStart (options.vertexCount of
     * them, or all the rest when negative).
     *
     * @return geometry.
     */
    public static synchronized Geometry transform(Geometry geometry, Options options) {
        return transform(geometry, null, options);
    }

    /**
     * Like transform(geometry, options), limited to the vertices whose normal is axis, such as
     * one side of a box.
     */
    public static synchronized Geometry transform(Geometry geometry, Vector3 axis, Options options) {
        ensureUVs(geometry);
        int end = end(geometry, options);
        for (int i = options.vertexStart; i < end; i++) {
            if (axis != null && normal.fromArrayBuffer(geometry.normals, i).dot(axis) < 0.999f) continue;
            setUV(geometry, i, geometry.uvs.getX(i), geometry.uvs.getY(i), options);
        }
        geometry.uvs.setNeedsUpdate(true);
        return geometry;
    }

    /**
     * Box mapping in tiles of options.tileWidth by options.tileHeight units: each vertex is
     * projected on the axis plane its normal faces most.
     */
    public static synchronized void cubeProjection(Geometry geometry, Options options) {
        ensureUVs(geometry);
        float tileWidth = options.tileWidth > 0 ? options.tileWidth : 1;
        float tileHeight = options.tileHeight > 0 ? options.tileHeight : 1;
        for (int i = options.vertexStart, end = end(geometry, options); i < end; i++) {
            normal.fromArrayBuffer(geometry.normals, i);
            tmp.fromArrayBuffer(geometry.vertices, i);
            float ax = Math.abs(normal.x), ay = Math.abs(normal.y), az = Math.abs(normal.z);
            float u, v;
            // The sign follows the face so that no face shows the texture mirrored.
            if (ax >= ay && ax >= az) {
                u = normal.x > 0 ? -tmp.z : tmp.z;
                v = tmp.y;
            } else if (ay >= az) {
                u = tmp.x;
                v = normal.y > 0 ? -tmp.z : tmp.z;
            } else {
                u = normal.z > 0 ? tmp.x : -tmp.x;
                v = tmp.y;
            }
            setUV(geometry, i, u / tileWidth, v / tileHeight, options);
        }
        geometry.uvs.setNeedsUpdate(true);
    }

    /**
     * Wraps u once around the Y axis and v along the height of the bounding box. Faces pointing
     * up or down get a top view of the bounding box instead.
     */
    public static synchronized void cylinderProjection(Geometry geometry, Options options) {
        ensureUVs(geometry);
        setBounds(geometry);
        for (int i = options.vertexStart, end = end(geometry, options); i < end; i++) {
            normal.fromArrayBuffer(geometry.normals, i);
            // Relative position in the bounding box, 0..1 on each axis.
            tmp.fromArrayBuffer(geometry.vertices, i).sub(min).divide(size);
            if (Math.abs(normal.y) > 0.9f) {
                setUV(geometry, i, tmp.x, tmp.z, options);
            } else {
                setUV(geometry, i, (float) (Math.atan2(tmp.x - 0.5f, tmp.z - 0.5f) / (2 * Math.PI) + 0.5), tmp.y, options);
            }
        }
        geometry.uvs.setNeedsUpdate(true);
    }

    /**
     * Longitude and latitude around the centre of the bounding box.
     */
    public static synchronized void sphereProjection(Geometry geometry, Options options) {
        ensureUVs(geometry);
        setBounds(geometry);
        for (int i = options.vertexStart, end = end(geometry, options); i < end; i++) {
            tmp.fromArrayBuffer(geometry.vertices, i).sub(min).multiplyAdd(-0.5f, size).normalize();
            setUV(geometry, i, (float) (Math.atan2(tmp.x, tmp.z) / (2 * Math.PI) + 0.5),
                    (float) (Math.asin(Math.max(-1, Math.min(1, tmp.y))) / Math.PI + 0.5), options);
        }
        geometry.uvs.setNeedsUpdate(true);
    }

    /**
     * Projects every vertex on the plane facing direction, as seen from that side, and scales
     * the whole projection into 0..1.
     */
    public static synchronized void projectFromView(Geometry geometry, Vector3 direction, Options options) {
        project(geometry, direction, false, options);
    }

    /**
     * Projects every vertex on the plane of normal, scaling so that the faces with that normal
     * span 0..1; other vertices may fall outside.
     */
    public static synchronized void planeProjection(Geometry geometry, Vector3 planeNormal, Options options) {
        project(geometry, planeNormal, true, options);
    }

    private static void project(Geometry geometry, Vector3 direction, boolean fitFaces, Options options) {
        ensureUVs(geometry);
        // Right and up of a viewer looking at the plane from the side of direction.
        axisU.crossVectors(Vector3.up, direction);
        if (axisU.lengthSq() < 1e-8f) axisU.set(1, 0, 0);
        axisU.normalize();
        axisV.crossVectors(direction, axisU).normalize();
        int start = options.vertexStart, end = end(geometry, options);
        float minU = Float.POSITIVE_INFINITY, minV = Float.POSITIVE_INFINITY;
        float maxU = Float.NEGATIVE_INFINITY, maxV = Float.NEGATIVE_INFINITY;
        for (int pass = fitFaces ? 0 : 1; pass < 2 && minU == Float.POSITIVE_INFINITY; pass++) {
            for (int i = start; i < end; i++) {
                if (pass == 0 && normal.fromArrayBuffer(geometry.normals, i).dot(direction) < 0.999f * direction.length()) {
                    continue;
                }
                tmp.fromArrayBuffer(geometry.vertices, i);
                float u = tmp.dot(axisU), v = tmp.dot(axisV);
                minU = Math.min(minU, u);
                maxU = Math.max(maxU, u);
                minV = Math.min(minV, v);
                maxV = Math.max(maxV, v);
            }
        }
        float width = maxU > minU ? maxU - minU : 1, height = maxV > minV ? maxV - minV : 1;
        for (int i = start; i < end; i++) {
            tmp.fromArrayBuffer(geometry.vertices, i);
            setUV(geometry, i, (tmp.dot(axisU) - minU) / width, (tmp.dot(axisV) - minV) / height, options);
        }
        geometry.uvs.setNeedsUpdate(true);
    }

    /**
     * Points every UV at the centre of pixel index of a one-row palette texture size pixels wide.
     */
    public static synchronized void mapToPaletteTexture(Geometry geometry, int size, int index) {
        ensureUVs(geometry);
        float u = (index + 0.5f) / size;
        for (int i = 0, count = geometry.vertices.count(); i < count; i++) {
            geometry.uvs.set(i, u, 0.5f);
        }
        geometry.uvs.setNeedsUpdate(true);
    }

    private static void setBounds(Geometry geometry) {
        Box3 box = geometry.computeBoundingBox();
        min.copy(box.min);
        size.subVectors(box.max, box.min);
        // A flat box would divide by zero.
        size.set(Math.max(size.x, 1e-6f), Math.max(size.y, 1e-6f), Math.max(size.z, 1e-6f));
    }

    private static void ensureUVs(Geometry geometry) {
        if (geometry.uvs.count() != geometry.vertices.count()) {
            geometry.uvs.put(new float[geometry.vertices.count() * 2]);
        }
    }

    private static int end(Geometry geometry, Options options) {
        int count = geometry.vertices.count();
        return options.vertexCount < 0 ? count : Math.min(count, options.vertexStart + options.vertexCount);
    }

    private static void setUV(Geometry geometry, int index, float u, float v, Options options) {
        if (options.flipX) u = 1 - u;
        if (options.flipY) v = 1 - v;
        u = options.padding + u * (1 - 2 * options.padding);
        v = options.padding + v * (1 - 2 * options.padding);
        geometry.uvs.set(index, u * options.scale.x + options.offset.x, v * options.scale.y + options.offset.y);
    }

    /**
     * Settings shared by the mappings.
     */
    public static class Options {
        public final Vector2 scale = new Vector2(1, 1);
        public final Vector2 offset = new Vector2();
        public boolean flipX;
        public boolean flipY;
        /**
         * Margin kept inside 0..1 before scaling, against bleeding from neighbouring tiles.
         */
        public float padding;
        /**
         * Size of one texture repeat in units, for cubeProjection.
         */
        public float tileWidth;
        public float tileHeight;
        public int vertexStart;
        /**
         * Number of vertices to map; negative for all from vertexStart.
         */
        public int vertexCount = -1;

        public void reset() {
            scale.set(1, 1);
            offset.set(0, 0);
            flipX = flipY = false;
            padding = tileWidth = tileHeight = 0;
            vertexStart = 0;
            vertexCount = -1;
        }
    }
}
