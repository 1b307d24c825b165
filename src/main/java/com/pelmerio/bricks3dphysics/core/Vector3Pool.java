package com.pelmerio.bricks3dphysics.core;

import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.ArrayList;

/**
 * Shared pool of scratch vectors for the physics hot paths. get() hands out a zeroed vector and
 * free() takes one back; free() returns the pool, so calls chain: Vector3Pool.free(a).free(b).
 * Synchronized, since the app borrows from it outside the physics step as well.
 */
public final class Vector3Pool {
    private static final Vector3Pool instance = new Vector3Pool();
    private static final ArrayList<Vector3> items = new ArrayList<>();

    private Vector3Pool() {
    }

    public static synchronized Vector3 get() {
        int size = items.size();
        return size > 0 ? items.remove(size - 1).setZero() : new Vector3();
    }

    /**
     * The vector must not be used by the caller afterwards.
     */
    public static synchronized Vector3Pool free(Vector3 vector) {
        items.add(vector);
        return instance;
    }
}
