package com.pelmerio.bricks3dphysics.shapes;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.PlaneGeometry;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;

/**
 * Infinite plane through the local origin whose normal is local +z; everything behind it is
 * solid. A body turned by -90 degrees about x makes it a ground facing +y.
 */
public class PlaneShape extends Shape {

    /**
     * Half size of the box standing in for the infinite bounds, so the broadphase tree keeps
     * finite numbers.
     */
    public static final float EXTENT = 1e7f;

    public PlaneShape() {
        super(Shape.PLANE);
        computeBoundingRadius();
    }

    /**
     * Writes the world normal of the plane placed at the given rotation.
     */
    public static Vector3 getNormal(Quaternion quaternion, Vector3 target) {
        return target.set(0, 0, 1).applyQuaternion(quaternion);
    }

    @Override
    public void computeBoundingRadius() {
        boundingRadius = Float.MAX_VALUE;
    }

    @Override
    public void computeLocalInertia(float mass, Vector3 output) {
        output.setZero();
    }

    @Override
    public void computeWorldAABB(Vector3 position, Quaternion quaternion, Box3 output) {
        output.min.set(-EXTENT);
        output.max.set(EXTENT);
    }

    @Override
    public Geometry toGeometry() {
        return new PlaneGeometry(1000, 1000);
    }
}
