package com.pelmerio.bricks3dengine.math;

import com.pelmerio.bricks3dengine.camera.Camera;

/**
 * The six planes bounding what a camera sees, normals pointing inward.
 */
public class Frustum {

    private final float[] matrix = new float[16];
    public final Plane[] planes = {new Plane(), new Plane(), new Plane(), new Plane(), new Plane(), new Plane()};

    /**
     * From the camera's projection and view (inverse world) matrices, which must be current.
     */
    public Frustum setFromCamera(Camera camera) {
        float[] m = Matrix4.multiplyMatrices(matrix, camera.projectionMatrix, camera.inverseMatrix);
        // Each plane is the fourth row of the clip matrix plus or minus one of the others.
        for (int i = 0; i < 6; i++) {
            int row = i / 2;
            float sign = i % 2 == 0 ? 1 : -1;
            planes[i].set(m[3] + sign * m[row], m[7] + sign * m[4 + row], m[11] + sign * m[8 + row],
                    m[15] + sign * m[12 + row]).normalize();
        }
        return this;
    }

    /**
     * True when any part of the sphere is inside.
     */
    public boolean intersects(Sphere sphere) {
        for (Plane plane : planes) {
            if (plane.distanceToPoint(sphere.center) < -sphere.radius) return false;
        }
        return true;
    }

}
