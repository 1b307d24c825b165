/*
 * Axis-aligned 2-D bounding box, grown one point at a time or rebuilt from a list.
 */
package com.pelmerio.bricks3dengine.math;

import java.util.List;

/**
 * Axis-aligned 2-D box. A new box is empty: min is +infinity and max is -infinity.
 */
public class Box2 {

    /**
     * The infinities make the first expand set both corners to that point.
     */
    public final Vector2 min = new Vector2(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY);
    public final Vector2 max = new Vector2(Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY);

    public Box2() {
    }

    public Box2(float minX, float minY, float maxX, float maxY) {
        min.set(minX, minY);
        max.set(maxX, maxY);
    }

    public Box2 makeEmpty() {
        min.set(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY);
        max.set(Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY);
        return this;
    }

    public Box2 expand(Vector2 point) {
        // Expanding an empty box by (2, 3) gives min (2, 3) and max (2, 3).
        min.set(Math.min(min.x, point.x), Math.min(min.y, point.y));
        max.set(Math.max(max.x, point.x), Math.max(max.y, point.y));
        return this;
    }

    public Box2 setFromPoints(List<Vector2> points) {
        // Clears old bounds first; an empty list leaves the box empty.
        makeEmpty();
        for (Vector2 point : points) expand(point);
        return this;
    }

    public Vector2 getSize(Vector2 target) {
        // No empty check: an empty box gives -infinity on each axis.
        return target.copy(max).sub(min);
    }

    public Vector2 getSize() {
        return getSize(new Vector2());
    }

    public Vector2 getCenter(Vector2 target) {
        // An empty box gives NaN here, as +infinity and -infinity cancel.
        return target.set((min.x + max.x) * 0.5f, (min.y + max.y) * 0.5f);
    }

    public Vector2 getCenter() {
        return getCenter(new Vector2());
    }

}
