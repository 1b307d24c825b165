package com.pelmerio.bricks3dengine.math;

import com.pelmerio.bricks3dengine.core.Cloneable;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.objects.Object3D;

import java.util.List;

/**
 * Axis-aligned 3-D box. A new box is empty (min +infinity, max -infinity), so the first point
 * expanded into it becomes both corners.
 */
public class Box3 implements Cloneable<Box3> {

    private static final Vector3 tmpVector = new Vector3();
    private static final Box3 tmpBox = new Box3();

    public final Vector3 min = new Vector3(Float.POSITIVE_INFINITY);
    public final Vector3 max = new Vector3(Float.NEGATIVE_INFINITY);

    public Box3() {
    }

    public Box3(Vector3 min, Vector3 max) {
        set(min, max);
    }

    public Box3(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
        min.set(minX, minY, minZ);
        max.set(maxX, maxY, maxZ);
    }

    public Box3 set(Vector3 min, Vector3 max) {
        this.min.copy(min);
        this.max.copy(max);
        return this;
    }

    public Box3 makeEmpty() {
        min.set(Float.POSITIVE_INFINITY);
        max.set(Float.NEGATIVE_INFINITY);
        return this;
    }

    public boolean isEmpty() {
        return max.x < min.x || max.y < min.y || max.z < min.z;
    }

    public Box3 expand(Vector3 point) {
        return expand(point.x, point.y, point.z);
    }

    public Box3 expand(float x, float y, float z) {
        min.set(Math.min(min.x, x), Math.min(min.y, y), Math.min(min.z, z));
        max.set(Math.max(max.x, x), Math.max(max.y, y), Math.max(max.z, z));
        return this;
    }

    /**
     * Grows every side by margin; a negative margin shrinks the box.
     */
    public Box3 expand(float margin) {
        min.add(-margin);
        max.add(margin);
        return this;
    }

    /**
     * Grows this box to hold box as well.
     */
    public Box3 expand(Box3 box) {
        return union(box);
    }

    public Box3 union(Box3 box) {
        min.set(Math.min(min.x, box.min.x), Math.min(min.y, box.min.y), Math.min(min.z, box.min.z));
        max.set(Math.max(max.x, box.max.x), Math.max(max.y, box.max.y), Math.max(max.z, box.max.z));
        return this;
    }

    /**
     * Sets this to the box that holds both a and b.
     */
    public Box3 union(Box3 a, Box3 b) {
        return copy(a).union(b);
    }

    public Box3 setFromPoints(Vector3... points) {
        makeEmpty();
        for (Vector3 point : points) expand(point);
        return this;
    }

    public Box3 setFromPoints(List<Vector3> points) {
        makeEmpty();
        for (Vector3 point : points) expand(point);
        return this;
    }

    /**
     * From consecutive x, y, z triples.
     */
    public Box3 setFromArray(float[] array) {
        makeEmpty();
        for (int i = 0; i + 2 < array.length; i += 3) expand(array[i], array[i + 1], array[i + 2]);
        return this;
    }

    /**
     * A box of the given size centered on the origin.
     */
    public Box3 setFromSize(float x, float y, float z) {
        min.set(-x * 0.5f, -y * 0.5f, -z * 0.5f);
        max.set(x * 0.5f, y * 0.5f, z * 0.5f);
        return this;
    }

    public Box3 setFromSize(Vector3 size) {
        return setFromSize(size.x, size.y, size.z);
    }

    /**
     * A box of the given size centered on point.
     */
    public Box3 setFromPointAndSize(Vector3 point, float x, float y, float z) {
        setFromSize(x, y, z);
        min.add(point);
        max.add(point);
        return this;
    }

    /**
     * The world-space box around the vertices of object and all its descendants.
     */
    public Box3 setFromObject(Object3D object) {
        object.updateMatrix();
        makeEmpty();
        expandByObject(object);
        return this;
    }

    private void expandByObject(Object3D object) {
        Geometry geometry = object.getGeometry();
        if (geometry != null) {
            Vector3 vertex = new Vector3();
            for (int i = 0, n = geometry.vertices.count(); i < n; i++) {
                expand(vertex.fromArrayBuffer(geometry.vertices, i).applyMatrix4(object.matrix));
            }
        }
        for (Object3D child : object.children) expandByObject(child);
    }

    public Vector3 getSize(Vector3 target) {
        return isEmpty() ? target.setZero() : target.subVectors(max, min);
    }

    public Vector3 getSize() {
        return getSize(new Vector3());
    }

    public Vector3 getCenter(Vector3 target) {
        return isEmpty() ? target.setZero() : target.addVectors(min, max).multiply(0.5f);
    }

    public Vector3 getCenter() {
        return getCenter(new Vector3());
    }

    /**
     * The center of the box around consecutive x, y, z triples.
     */
    public static synchronized Vector3 getCenter(float[] vertices, Vector3 target) {
        return tmpBox.setFromArray(vertices).getCenter(target);
    }

    public static synchronized Vector3 getCenter(Vector3[] vertices, Vector3 target) {
        return tmpBox.setFromPoints(vertices).getCenter(target);
    }

    /**
     * Radius of the sphere through the corners: half the diagonal.
     */
    public float getRadius() {
        return isEmpty() ? 0 : min.distanceTo(max) * 0.5f;
    }

    public boolean contains(Vector3 point) {
        return point.x >= min.x && point.x <= max.x && point.y >= min.y && point.y <= max.y
                && point.z >= min.z && point.z <= max.z;
    }

    public boolean contains(Box3 box) {
        return min.x <= box.min.x && box.max.x <= max.x && min.y <= box.min.y && box.max.y <= max.y
                && min.z <= box.min.z && box.max.z <= max.z;
    }

    /**
     * True when the boxes overlap or touch.
     */
    public boolean intersects(Box3 box) {
        return box.max.x >= min.x && box.min.x <= max.x && box.max.y >= min.y && box.min.y <= max.y
                && box.max.z >= min.z && box.min.z <= max.z;
    }

    /**
     * True when the sphere overlaps or touches the box.
     */
    public boolean intersects(Vector3 center, float radius) {
        // The scratch vector is shared by every box, so it is the lock.
        synchronized (tmpVector) {
            return clampPoint(center, tmpVector).distanceToSq(center) <= radius * radius;
        }
    }

    /**
     * The point of the box nearest to point.
     */
    private Vector3 clampPoint(Vector3 point, Vector3 target) {
        return target.copy(point).clamp(min, max);
    }

    /**
     * Turns and moves the box's eight corners, then refits an axis-aligned box around them.
     */
    public Box3 transform(Vector3 position, Quaternion quaternion) {
        if (isEmpty()) return this;
        Vector3[] corners = getCorners();
        for (Vector3 corner : corners) corner.transform(position, quaternion);
        return setFromPoints(corners);
    }

    public Box3 applyMatrix4(float[] matrix) {
        if (isEmpty()) return this;
        Vector3[] corners = getCorners();
        for (Vector3 corner : corners) corner.applyMatrix4(matrix);
        return setFromPoints(corners);
    }

    private Vector3[] getCorners() {
        return new Vector3[]{new Vector3(min.x, min.y, min.z), new Vector3(min.x, min.y, max.z),
                new Vector3(min.x, max.y, min.z), new Vector3(min.x, max.y, max.z),
                new Vector3(max.x, min.y, min.z), new Vector3(max.x, min.y, max.z),
                new Vector3(max.x, max.y, min.z), new Vector3(max.x, max.y, max.z)};
    }

    @Override
    public Box3 copy(Box3 box) {
        return set(box.min, box.max);
    }

    @Override
    public Box3 clone() {
        return new Box3().copy(this);
    }

}
