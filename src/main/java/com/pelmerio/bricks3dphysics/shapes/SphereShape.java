package com.pelmerio.bricks3dphysics.shapes;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.SphereGeometry;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;

/**
 * Sphere centred on the local origin. Its radius is also its bounding radius, which the collision
 * detectors read.
 */
public class SphereShape extends Shape implements ConvexShape {

    public final float radius;

    public SphereShape(float radius) {
        super(Shape.SPHERE);
        this.radius = radius;
        computeBoundingRadius();
    }

    @Override
    public void computeBoundingRadius() {
        boundingRadius = radius;
    }

    @Override
    public void computeLocalInertia(float mass, Vector3 output) {
        // Solid sphere: 2/5 m r squared about every axis.
        output.set(0.4f * mass * radius * radius);
    }

    @Override
    public void computeWorldAABB(Vector3 position, Quaternion quaternion, Box3 output) {
        output.min.set(position.x - radius, position.y - radius, position.z - radius);
        output.max.set(position.x + radius, position.y + radius, position.z + radius);
    }

    @Override
    public Geometry toGeometry() {
        return new SphereGeometry(radius, 16, 8);
    }

    @Override
    public void getSupportPoint(Vector3 direction, Vector3 point) {
        // A zero direction has no farthest point; any surface point will do.
        if (direction.isZero()) {
            point.set(radius, 0, 0);
        } else {
            point.copy(direction).setLength(radius);
        }
    }
}
