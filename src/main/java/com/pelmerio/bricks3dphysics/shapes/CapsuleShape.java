/*
 * Capsule collision shape whose long axis is x, y or z (index 0, 1 or 2, default 1). height is the
 * full tip-to-tip length, so the cap centres sit at ±(height/2 - radius). It supplies the bounds,
 * an inertia estimate, a render mesh and the support points that convex queries use.
 */
package com.pelmerio.bricks3dphysics.shapes;

import com.pelmerio.bricks3dengine.geometries.CapsuleGeometry;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;

public class CapsuleShape extends Shape implements ConvexShape {

    public final float radius;
    private final float height;
    private final byte upAxis;

    public CapsuleShape(float radius, float height) {
        this(radius, height, 1);
    }

    public CapsuleShape(float radius, float height, int upAxis) {
        super((byte) 2);

        this.height = height;
        // Radius is clamped to half the height, so radius 1 and height 1 becomes radius 0.5, a
        // sphere.
        this.radius = Math.min(radius, height * 0.5f);
        this.upAxis = (byte) upAxis;

        computeBoundingRadius();
    }

    public Vector3 getCapPoint1(Vector3 position) {
        // Centre of the positive cap, e.g. 0.5 for radius 0.5 and height 2; getCapPoint2 gives the
        // negative one.
        return position.setZero().setValueAt(upAxis, height * 0.5f - radius);
    }

    public Vector3 getCapPoint2(Vector3 position) {
        return position.setZero().setValueAt(upAxis, -height * 0.5f + radius);
    }

    @Override
    public void computeWorldAABB(Vector3 position, Quaternion quaternion, Box3 box) {
        // Local box of half-extents radius, with height/2 on the up axis, transformed into world
        // space.
        box.max.set(radius).setValueAt(upAxis, height * 0.5f);
        box.min.set(-radius).setValueAt(upAxis, -height * 0.5f);
        box.transform(position, quaternion);
    }

    @Override
    public void computeBoundingRadius() {
        boundingRadius = Math.max(radius, height * 0.5f);
    }

    @Override
    public void computeLocalInertia(float mass, Vector3 target) {
        // Approximates the capsule with its bounding box.
        BoxShape.computeLocalInertia(new Vector3(radius).setValueAt(upAxis, height * 0.5f), mass, target);
    }

    @Override
    public Geometry toGeometry() {
        // Axis 1 needs no rotation, so the geometry is built along y and turned onto x or z for
        // the other axes.
        Geometry geometry = new CapsuleGeometry(radius, height, 12);
        if (upAxis == 0) {
            geometry.rotateZ((float) Math.PI * 0.5f);
        } else if (upAxis == 2) {
            geometry.rotateX((float) Math.PI * 0.5f);
        }
        return geometry;
    }

    @Override
    public void getSupportPoint(Vector3 direction, Vector3 point) {
        point.setZero();

        // Each branch handles one up axis the same way: any direction component along that axis
        // picks a point on the matching cap sphere, otherwise a point on the side ring.
        if (upAxis == 0) {
            if (Math.abs(direction.x) > 0) { //x
                // Normalized direction times radius, shifted to the cap centre on the direction's
                // side: radius 0.5, height 2 and direction (0,1,0) give (0,1,0) for a y-up
                // capsule.
                point.copy(direction).normalize().multiply(radius);
                if (direction.x < 0) {
                    point.x -= height * 0.5f - radius;
                } else {
                    point.x += height * 0.5f - radius;
                }

            } else { // yz
                final float ratio = (float) Math.sqrt(direction.y * direction.y + direction.z * direction.z);
                // A zero direction leaves the point at the origin.
                if (ratio > 0) {
                    final float scale = radius / ratio;
                    point.set(0, direction.y * scale, direction.z * scale);
                }
            }

        } else if (upAxis == 1) {
            if (Math.abs(direction.y) > 0) { // y
                point.copy(direction).normalize().multiply(radius);
                if (direction.y < 0) {
                    point.y -= height * 0.5f - radius;
                } else {
                    point.y += height * 0.5f - radius;
                }

            } else { // xz
                final float ratio = (float) Math.sqrt(direction.x * direction.x + direction.z * direction.z);
                if (ratio > 0) {
                    final float scale = radius / ratio;
                    point.set(direction.x * scale, 0, direction.z * scale);
                }
            }
        } else if (upAxis == 2) {
            if (Math.abs(direction.z) > 0) { // z
                point.copy(direction).normalize().multiply(radius);
                if (direction.z < 0) {
                    point.z -= height * 0.5f - radius;
                } else {
                    point.z += height * 0.5f - radius;
                }

            } else { // xy
                final float ratio = (float) Math.sqrt(direction.x * direction.x + direction.y * direction.y);
                if (ratio > 0) {
                    final float scale = radius / ratio;
                    point.set(direction.x * scale, direction.y * scale, 0);
                }
            }
        }
    }

}
