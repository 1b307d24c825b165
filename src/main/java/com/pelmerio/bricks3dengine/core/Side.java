package com.pelmerio.bricks3dengine.core;

import com.pelmerio.bricks3dengine.math.Vector3;

/**
 * The six sides of a box, in cube-map face order: +X, -X, +Y, -Y, +Z, -Z.
 */
public enum Side {
    RIGHT(1, 0, 0), LEFT(-1, 0, 0), UP(0, 1, 0), DOWN(0, -1, 0), FORWARD(0, 0, 1), BACK(0, 0, -1);

    private final float x, y, z;

    Side(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * @return A new unit vector pointing out of this side.
     */
    public Vector3 getDirection() {
        return new Vector3(x, y, z);
    }

    /**
     * @return The position in cube-map face order, from 0 to 5.
     */
    public int getOrder() {
        return ordinal();
    }
}
