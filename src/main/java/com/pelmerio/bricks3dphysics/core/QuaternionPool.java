package com.pelmerio.bricks3dphysics.core;

import com.pelmerio.bricks3dengine.math.Quaternion;

import java.util.ArrayList;

/**
 * Shared pool of scratch quaternions. get() hands out an identity quaternion; free() returns the
 * pool so calls chain: QuaternionPool.free(a).free(b).
 */
public final class QuaternionPool {
    private static final QuaternionPool instance = new QuaternionPool();
    private static final ArrayList<Quaternion> items = new ArrayList<>();

    private QuaternionPool() {
    }

    public static synchronized Quaternion get() {
        int size = items.size();
        return size > 0 ? items.remove(size - 1).identity() : new Quaternion();
    }

    /**
     * The quaternion must not be used by the caller afterwards.
     */
    public static synchronized QuaternionPool free(Quaternion quaternion) {
        items.add(quaternion);
        return instance;
    }
}
