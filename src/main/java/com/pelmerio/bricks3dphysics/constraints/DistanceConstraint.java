package com.pelmerio.bricks3dphysics.constraints;

import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.core.Vector3Pool;
import com.pelmerio.bricks3dphysics.objects.Body;

/**
 * A distance constraint let rigid bodies keep their distance.
 */
public class DistanceConstraint extends Constraint {
    private float targetDistance;
    private float maxDistance;
    private final ConstraintRow row;
    private boolean limitEnabled = false;

    /**
     * @param bodyA        The first body.
     * @param localPointA  The anchor point local to BodyA.
     * @param bodyB        The second body.
     * @param localPointB  The anchor point local to BodyB.
     */
    public DistanceConstraint(Body bodyA, Vector3 localPointA, Body bodyB, Vector3 localPointB) {
        super(bodyA, localPointA, bodyB, localPointB);
        row = new ConstraintRow();
        Vector3 pointA = localPointA.clone().transform(bodyA.position, bodyA.quaternion);
        Vector3 pointB = localPointB.clone().transform(bodyB.position, bodyB.quaternion);
        // The anchor distance at construction becomes both the target and the default maximum.
        maxDistance = targetDistance = pointA.distanceTo(pointB);
        rows.add(row);
    }

    /**
     * @param bodyA The first body.
     * @param bodyB The second body.
     */
    public DistanceConstraint(Body bodyA, Body bodyB) {
        this(bodyA, Vector3.zero, bodyB, Vector3.zero);
    }

    /**
     * Indicates if the limit is enabled.
     *
     * @return true if the limit is enabled, false otherwise.
     */
    public boolean isLimitEnabled() {
        return limitEnabled;
    }

    /**
     * Sets if the limit is enabled.
     *
     * @param value true to enable the limit, false otherwise.
     */
    public void setLimitEnabled(boolean value) {
        limitEnabled = value;
    }

    /**
     * Returns the maximum distance in meters to be used, if the limit is enabled.
     *
     * @return The maximum distance.
     */
    public float getMaxDistance() {
        return maxDistance;
    }

    /**
     * Sets the maximum distance in meters to be used, if the limit is enabled.
     *
     * @param value The maximum distance.
     */
    public void setMaxDistance(float value) {
        maxDistance = value;
    }

    @Override
    public void update(float timeStep) {
        Vector3 rA = Vector3Pool.get();
        Vector3 rB = Vector3Pool.get();
        Vector3 vDiffA = Vector3Pool.get();
        localPointA.transform(bodyA.position, bodyA.quaternion, rA);
        localPointB.transform(bodyB.position, bodyB.quaternion, rB);
        vDiffA.subVectors(rA, rB);
        float distance = vDiffA.length();
        // Disabled by default. With the limit on, the row only engages once the anchors are
        // farther apart than maxDistance.
        row.enabled = false;
        if (limitEnabled) {
            if (distance <= maxDistance) {
                Vector3Pool.free(rA).free(rB).free(vDiffA);
                return;
            } else {
                // A one-sided impulse range applies while stretched past the maximum.
                row.minImpulse = 0;
                row.maxImpulse = Float.MAX_VALUE;
                // This overwrites targetDistance, so turning the limit off later keeps maxDistance
                // as the target.
                targetDistance = maxDistance;
            }
        } else {
            row.minImpulse = -Float.MAX_VALUE;
            row.maxImpulse = Float.MAX_VALUE;
        }
        row.enabled = true;
        float error = distance - targetDistance;
        vDiffA.normalize();
        vDiffA.negate(row.linearAxisJA);
        row.linearAxisJB.copy(vDiffA);
        // The angular axes are each body's lever arm crossed with the A-to-B direction; A's is
        // negated to match its negated linear axis.
        rA.sub(bodyA.position, row.angularAxisJA).cross(vDiffA).negate();
        rB.sub(bodyB.position, row.angularAxisJB).cross(vDiffA);
        // At distance 2.1, target 2.0 and a step of 1/60, the bias is 0.1 * 12 = 1.2.
        row.bias = error * (ERP / timeStep);
        Vector3Pool.free(rA).free(rB).free(vDiffA);
    }
}
