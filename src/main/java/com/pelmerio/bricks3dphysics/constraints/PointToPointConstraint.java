/*
 * Pins an anchor on body A to an anchor on body B with three rows, one per world axis. The
 * constructor fixes the linear parts, -1 for A and +1 for B on each axis. update must run each
 * step to rebuild the angular parts from the current lever arms and to set the bias from the
 * current anchor gap.
 */
package com.pelmerio.bricks3dphysics.constraints;

import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.core.Vector3Pool;
import com.pelmerio.bricks3dphysics.objects.Body;

/**
 * Connects two bodies at given offset points.
 */
public class PointToPointConstraint extends Constraint {
    private final ConstraintRow row1 = new ConstraintRow();
    private final ConstraintRow row2 = new ConstraintRow();
    private final ConstraintRow row3 = new ConstraintRow();

    /**
     * @param bodyA       The first body.
     * @param worldPointA The anchor point for BodyA.
     * @param bodyB       The second body.
     * @param worldPointB The anchor point for BodyB.
     */
    public PointToPointConstraint(Body bodyA, Vector3 worldPointA, Body bodyB, Vector3 worldPointB) {
        // The base class clones the given points into localPointA and localPointB, and update
        // transforms them by each body's pose, so they act as body-local offsets.
        super(bodyA, worldPointA, bodyB, worldPointB);
        row1.linearAxisJA.set(-1, 0, 0);
        row2.linearAxisJA.set(0, -1, 0);
        row3.linearAxisJA.set(0, 0, -1);
        row1.linearAxisJB.set(1, 0, 0);
        row2.linearAxisJB.set(0, 1, 0);
        row3.linearAxisJB.set(0, 0, 1);
        rows.add(row1);
        rows.add(row2);
        rows.add(row3);
    }

    /**
     * @param bodyA The first body.
     * @param bodyB The second body.
     */
    public PointToPointConstraint(Body bodyA, Body bodyB) {
        // Zero offsets put both anchors at the body positions.
        this(bodyA, Vector3.zero, bodyB, Vector3.zero);
    }

    @Override
    public void update(float timeStep) {
        Vector3 worldPointA = Vector3Pool.get();
        Vector3 worldPointB = Vector3Pool.get();
        Vector3 vectorDiff = Vector3Pool.get();
        localPointA.transform(bodyA.position, bodyA.quaternion, worldPointA);
        vectorDiff.subVectors(worldPointA, bodyA.position);
        // Each row's angular part for A is -(r × axis) for A's lever arm r, keeping the same sign
        // as A's linear part.
        row1.angularAxisJA.set(0, -vectorDiff.z, vectorDiff.y);
        row2.angularAxisJA.set(vectorDiff.z, 0, -vectorDiff.x);
        row3.angularAxisJA.set(-vectorDiff.y, vectorDiff.x, 0);
        localPointB.transform(bodyB.position, bodyB.quaternion, worldPointB);
        vectorDiff.subVectors(worldPointB, bodyB.position);
        row1.angularAxisJB.set(0, vectorDiff.z, -vectorDiff.y);
        row2.angularAxisJB.set(-vectorDiff.z, 0, vectorDiff.x);
        row3.angularAxisJB.set(vectorDiff.y, -vectorDiff.x, 0);
        float factor = ERP / timeStep;
        // vectorDiff is reused because the lever-arm values are no longer needed. E.g. a gap of
        // (0.1, 0, 0) with timeStep 1/60 gives factor 12 and a row1 bias of 1.2.
        vectorDiff.subVectors(worldPointA, worldPointB);
        row1.bias = vectorDiff.x * factor;
        row2.bias = vectorDiff.y * factor;
        row3.bias = vectorDiff.z * factor;
        Vector3Pool.free(worldPointA).free(worldPointB).free(vectorDiff);
    }
}
