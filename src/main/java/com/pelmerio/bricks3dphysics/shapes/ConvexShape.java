package com.pelmerio.bricks3dphysics.shapes;

import com.pelmerio.bricks3dengine.math.Vector3;

/**
 * A convex shape, as GJK/EPA sees it: a support mapping in the shape's local frame.
 */
public interface ConvexShape {
    /**
     * Writes to point the farthest point of the shape along direction, both in local space.
     */
    void getSupportPoint(Vector3 direction, Vector3 point);
}
