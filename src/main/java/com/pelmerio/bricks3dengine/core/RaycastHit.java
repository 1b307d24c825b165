package com.pelmerio.bricks3dengine.core;

import com.pelmerio.bricks3dengine.math.Vector3;

/**
 * The nearest hit of a ray: what was hit, where, and the face and object index within it.
 *
 * @param <T> The type of the objects tested.
 */
public class RaycastHit<T> {

    public boolean hasHit;
    public T object;
    public final Vector3 point = new Vector3();
    public final Vector3 normal = new Vector3();
    public float distance = Float.POSITIVE_INFINITY;
    public int faceIndex = -1;
    public int objectIndex = -1;

    /**
     * Back to no hit, so the next test can only get nearer.
     */
    public void reset() {
        hasHit = false;
        object = null;
        point.setZero();
        normal.setZero();
        distance = Float.POSITIVE_INFINITY;
        faceIndex = -1;
        objectIndex = -1;
    }

}
