package com.pelmerio.bricks3dphysics.constraints;

import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.core.QuaternionPool;
import com.pelmerio.bricks3dphysics.core.Vector3Pool;
import com.pelmerio.bricks3dphysics.objects.Body;

/**
 * Lets body B slide along one axis of body A and nothing else: the anchors stay on the axis line
 * and the relative rotation stays as built. Position along the axis can be limited and driven by
 * a motor, as HingeConstraint does for its angle.
 */
public class SliderConstraint extends Constraint {
    /**
     * Keep the anchor of B on the axis line through the anchor of A.
     */
    private final ConstraintRow row1 = new ConstraintRow();
    private final ConstraintRow row2 = new ConstraintRow();
    /**
     * Lock the relative rotation.
     */
    private final ConstraintRow row3 = new ConstraintRow();
    private final ConstraintRow row4 = new ConstraintRow();
    private final ConstraintRow row5 = new ConstraintRow();
    /**
     * Along the axis: limits and motor.
     */
    private final ConstraintRow row6 = new ConstraintRow();

    /**
     * The sliding axis in body A's local frame.
     */
    public final Vector3 axis;

    private final Quaternion initialRelativeRotation = new Quaternion();
    private final float initialOffset;
    private final float initialDistance;

    private boolean motorEnabled = false;
    private float motorMaxForce = Float.MAX_VALUE;
    private float motorTargetVelocity;

    /**
     * Lower above upper means limits are off, until setLimits is called.
     */
    private float lowerLimit = Float.MAX_VALUE;
    private float upperLimit = -Float.MAX_VALUE;

    /**
     * @param bodyA       The first body.
     * @param localPointA The anchor in body A's frame.
     * @param axis        The sliding axis in body A's frame.
     * @param bodyB       The second body.
     * @param localPointB The anchor in body B's frame.
     */
    public SliderConstraint(Body bodyA, Vector3 localPointA, Vector3 axis, Body bodyB, Vector3 localPointB) {
        super(bodyA, localPointA, bodyB, localPointB);
        this.axis = axis.clone().normalize();
        initialRelativeRotation.multiplyQuaternions(bodyB.quaternion.clone().conjugate(), bodyA.quaternion);
        Vector3 pointA = localPointA.clone().transform(bodyA.position, bodyA.quaternion);
        Vector3 pointB = localPointB.clone().transform(bodyB.position, bodyB.quaternion);
        Vector3 worldAxis = this.axis.clone().applyQuaternion(bodyA.quaternion);
        initialDistance = pointA.distanceTo(pointB);
        // Positions are measured from the pose at construction, so a new slider sits at 0.
        initialOffset = pointB.sub(pointA).dot(worldAxis);
        row3.angularAxisJA.set(-1, 0, 0);
        row4.angularAxisJA.set(0, -1, 0);
        row5.angularAxisJA.set(0, 0, -1);
        row3.angularAxisJB.set(1, 0, 0);
        row4.angularAxisJB.set(0, 1, 0);
        row5.angularAxisJB.set(0, 0, 1);
        rows.add(row1);
        rows.add(row2);
        rows.add(row3);
        rows.add(row4);
        rows.add(row5);
        rows.add(row6);
    }

    /**
     * The distance between the anchors when the constraint was built.
     */
    public float getInitialDistance() {
        return initialDistance;
    }

    public synchronized void setMotorEnabled(boolean value) {
        motorEnabled = value;
    }

    public boolean isMotorEnabled() {
        return motorEnabled;
    }

    /**
     * Sets the relative speed along the axis the motor drives toward.
     */
    public synchronized void setMotorTargetVelocity(float value) {
        motorTargetVelocity = value;
    }

    public float getMotorTargetVelocity() {
        return motorTargetVelocity;
    }

    /**
     * Sets the largest force the motor may apply.
     */
    public synchronized void setMotorMaxForce(float value) {
        motorMaxForce = value;
    }

    /**
     * Sets the allowed range of getCurrentPosition(). Lower above upper turns limits off; equal
     * values lock the position.
     */
    public synchronized void setLimits(float lower, float upper) {
        lowerLimit = lower;
        upperLimit = upper;
    }

    public boolean isLimitsEnabled() {
        return lowerLimit <= upperLimit;
    }

    public float getLowerLimit() {
        return lowerLimit;
    }

    public float getUpperLimit() {
        return upperLimit;
    }

    /**
     * The offset of B's anchor from A's along the world axis, minus the offset at construction.
     */
    public synchronized float getCurrentPosition() {
        Vector3 pointA = Vector3Pool.get();
        Vector3 pointB = Vector3Pool.get();
        Vector3 worldAxis = Vector3Pool.get();
        localPointA.transform(bodyA.position, bodyA.quaternion, pointA);
        localPointB.transform(bodyB.position, bodyB.quaternion, pointB);
        worldAxis.copy(axis).applyQuaternion(bodyA.quaternion);
        float position = pointB.sub(pointA).dot(worldAxis) - initialOffset;
        Vector3Pool.free(pointA).free(pointB).free(worldAxis);
        return position;
    }

    /**
     * The relative speed of the two bodies along the world axis.
     */
    public synchronized float getCurrentPositionRate() {
        Vector3 worldAxis = Vector3Pool.get();
        worldAxis.copy(axis).applyQuaternion(bodyA.quaternion);
        float rate = worldAxis.dot(bodyB.linearVelocity) - worldAxis.dot(bodyA.linearVelocity);
        Vector3Pool.free(worldAxis);
        return rate;
    }

    @Override
    public synchronized void update(float timeStep) {
        float factor = ERP / timeStep;
        Vector3 pointA = Vector3Pool.get();
        Vector3 pointB = Vector3Pool.get();
        Vector3 armA = Vector3Pool.get();
        Vector3 armB = Vector3Pool.get();
        Vector3 worldAxis = Vector3Pool.get();
        Vector3 tangent1 = Vector3Pool.get();
        Vector3 tangent2 = Vector3Pool.get();
        localPointA.transform(bodyA.position, bodyA.quaternion, pointA);
        localPointB.transform(bodyB.position, bodyB.quaternion, pointB);
        worldAxis.copy(axis).applyQuaternion(bodyA.quaternion);
        worldAxis.findOrthogonal(tangent1, tangent2);
        // A's lever arm reaches B's anchor, because the direction is fixed to A: the separation
        // turning with A counts as A's angular term.
        pointB.sub(bodyA.position, armA);
        pointB.sub(bodyB.position, armB);
        pointB.sub(pointA);
        setupLinearRow(row1, tangent1, armA, armB);
        setupLinearRow(row2, tangent2, armA, armB);
        row1.bias = -pointB.dot(tangent1) * factor;
        row2.bias = -pointB.dot(tangent2) * factor;

        // The relative rotation error, as FixedConstraint measures it.
        Quaternion relative = QuaternionPool.get();
        Quaternion conjugateA = QuaternionPool.get();
        conjugateA.copy(bodyA.quaternion).conjugate();
        bodyB.quaternion.multiply(initialRelativeRotation, relative).multiply(conjugateA);
        if (relative.w < 0) relative.set(-relative.x, -relative.y, -relative.z, -relative.w);
        row3.bias = -relative.x * factor * 2.0f;
        row4.bias = -relative.y * factor * 2.0f;
        row5.bias = -relative.z * factor * 2.0f;
        QuaternionPool.free(relative).free(conjugateA);

        float position = pointB.dot(worldAxis) - initialOffset;
        setupLinearRow(row6, worldAxis, armA, armB);
        updateAxisRow(position, factor, timeStep);
        Vector3Pool.free(pointA).free(pointB).free(armA).free(armB).free(worldAxis).free(tangent1).free(tangent2);
    }

    /**
     * The row along the axis: disabled unless the motor is on or a limit is passed, as in
     * HingeConstraint.
     */
    private void updateAxisRow(float position, float factor, float timeStep) {
        row6.enabled = false;
        row6.bias = 0;
        float correction = Float.NaN;
        if (isLimitsEnabled()) {
            if (position < lowerLimit) correction = lowerLimit - position;
            else if (position > upperLimit) correction = upperLimit - position;
        }
        if (motorEnabled) {
            float motorFactor = getMotorFactor(position, lowerLimit, upperLimit, motorTargetVelocity, factor);
            row6.minImpulse = -motorMaxForce * timeStep;
            row6.maxImpulse = motorMaxForce * timeStep;
            row6.bias += motorTargetVelocity * motorFactor;
        }
        if (!Float.isNaN(correction)) {
            // A passed limit pushes only back toward the range; equal limits hold both ways.
            row6.minImpulse = lowerLimit == upperLimit || position > upperLimit ? -Float.MAX_VALUE : 0;
            row6.maxImpulse = lowerLimit == upperLimit || position < lowerLimit ? Float.MAX_VALUE : 0;
            row6.bias += correction * factor;
        }
        row6.enabled = motorEnabled || !Float.isNaN(correction);
    }

    private static void setupLinearRow(ConstraintRow row, Vector3 direction, Vector3 armA, Vector3 armB) {
        direction.negate(row.linearAxisJA);
        row.linearAxisJB.copy(direction);
        armA.cross(direction, row.angularAxisJA).negate();
        armB.cross(direction, row.angularAxisJB);
    }
}
