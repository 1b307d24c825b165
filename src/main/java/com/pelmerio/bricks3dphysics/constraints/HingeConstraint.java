package com.pelmerio.bricks3dphysics.constraints;

import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.core.QuaternionPool;
import com.pelmerio.bricks3dphysics.core.Vector3Pool;
import com.pelmerio.bricks3dphysics.objects.Body;

/**
 * A hinge constraint shall only allow one rotational degree of freedom between bodies.
 */
public class HingeConstraint extends PointToPointConstraint {
    private final ConstraintRow row1;
    private final ConstraintRow row2;
    private final ConstraintRow row3;

    private final Quaternion initialRelativeRotation = new Quaternion();

    /**
     * The axis of rotation.
     */
    public final Vector3 axis;

    private boolean motorEnabled = false;
    private float motorMaxForce = Float.MAX_VALUE;
    private float motorTargetVelocity;

    /**
     * Lower above upper means limits are off; the defaults start that way until setLimits is
     * called.
     */
    private float lowerAngle = Float.MAX_VALUE;
    private float upperAngle = -Float.MAX_VALUE;

    /**
     * @param bodyA           The first body.
     * @param worldPosition   The anchor point for BodyA.
     * @param worldHingeAxis  The axis of the hinge.
     * @param bodyB           The second body.
     * @param worldEndPosition The anchor point for BodyB.
     */
    public HingeConstraint(Body bodyA, Vector3 worldPosition, Vector3 worldHingeAxis,
                           Body bodyB, Vector3 worldEndPosition) {
        super(bodyA, worldPosition, bodyB, worldEndPosition);

        axis = new Vector3(1, 0, 0);
        axis.copy(worldHingeAxis);
        // Baseline pose: the hinge angle is measured from the relative rotation at construction.
        initialRelativeRotation.multiplyQuaternions(bodyB.quaternion.clone().conjugate(), bodyA.quaternion);

        row1 = new ConstraintRow();
        row2 = new ConstraintRow();
        row3 = new ConstraintRow();
        rows.add(row1);
        rows.add(row2);
        rows.add(row3);
    }

    /**
     * Enables or disables the motor.
     */
    public synchronized void setMotorEnabled(boolean value) {
        // The setters share this lock with update, so a change never lands in the middle of an
        // update.
        motorEnabled = value;
    }

    /**
     * Sets the target speed applied to drive the motor.
     */
    public synchronized void setMotorTargetVelocity(float value) {
        motorTargetVelocity = value;
    }

    /**
     * Returns the target speed applied to drive the motor.
     */
    public float getMotorTargetVelocity() {
        return motorTargetVelocity;
    }

    /**
     * Sets the maximum force that can be applied to drive the motor.
     */
    public synchronized void setMotorMaxForce(float value) {
        motorMaxForce = value;
    }

    /**
     * Sets the minimum and maximum rotation angles.
     *
     * @param lower The minimum angle in degrees.
     * @param upper The maximum angle in degrees.
     */
    public synchronized void setLimits(float lower, float upper) {
        // Stored in radians, as the getters return. Passing lower above upper turns limits off
        // again.
        lowerAngle = Mathf.toRadians(lower);
        upperAngle = Mathf.toRadians(upper);
    }

    /**
     * Returns the state of the limits.
     *
     * @return true if the limits are enabled, false otherwise.
     */
    public boolean isLimitsEnabled() {
        return lowerAngle <= upperAngle;
    }

    /**
     * Returns the current angle between the two bodies.
     *
     * @return The angle in radians.
     */
    public synchronized float getCurrentAngle() {
        Quaternion q = QuaternionPool.get();
        Quaternion qA = QuaternionPool.get();
        Vector3 cnrm = Vector3Pool.get();
        qA.copy(bodyA.quaternion).conjugate();
        // q is B's rotation away from the initial relative pose. Its angle is taken about the
        // hinge axis as rotated by A.
        bodyB.quaternion.multiply(initialRelativeRotation, q).multiply(qA);
        cnrm.copy(axis).applyQuaternion(bodyA.quaternion);
        float angle = Mathf.normalizeAngle(q.getAngle(cnrm));
        QuaternionPool.free(q).free(qA);
        Vector3Pool.free(cnrm);
        return angle;
    }

    /**
     * Returns the current angle rate between the two bodies.
     *
     * @return The difference of the two bodies' angular velocities along the hinge axis.
     */
    public synchronized float getCurrentAngleRate() {
        Vector3 cnrm = Vector3Pool.get();
        cnrm.copy(axis).applyQuaternion(bodyA.quaternion);
        float result = cnrm.dot(bodyB.angularVelocity) - cnrm.dot(bodyA.angularVelocity);
        Vector3Pool.free(cnrm);
        return result;
    }

    /**
     * Returns the minimum rotation angle.
     *
     * @return The minimum angle in radians.
     */
    public float getLowerAngle() {
        return lowerAngle;
    }

    /**
     * Returns the maximum rotation angle.
     *
     * @return The maximum angle in radians.
     */
    public float getUpperAngle() {
        return upperAngle;
    }

    @Override
    public synchronized void update(float timeStep) {
        super.update(timeStep);
        float angle;
        Vector3 cnrmA = Vector3Pool.get();
        Vector3 cnrmB = Vector3Pool.get();
        cnrmA.copy(axis).applyQuaternion(bodyA.quaternion);
        cnrmB.copy(axis).applyQuaternion(bodyB.quaternion);
        float factor = ERP / timeStep;
        // Row 3 acts about the hinge axis. It stays disabled unless the motor is on or an enabled
        // limit is exceeded.
        row3.enabled = false;
        if (isLimitsEnabled() || motorEnabled) {
            angle = getCurrentAngle();
            cnrmA.negate(row3.angularAxisJA);
            row3.angularAxisJB.copy(cnrmA);
            float n;
            row3.bias = 0;
            if (isLimitsEnabled()) {
                // n stays NaN while the angle is within limits, meaning no limit correction.
                n = Float.NaN;
                if (angle < lowerAngle)
                    n = lowerAngle - angle;
                else if (angle > upperAngle)
                    n = upperAngle - angle;
            } else
                n = Float.NaN;
            if (motorEnabled) {
                // ERP / timeStep is passed as the divisor, so relVel is target * timeStep / ERP. A
                // target of 1 at a step of 1/60 gives about 0.083 rad, within which the motor
                // eases off near a limit.
                float mf = getMotorFactor(angle, lowerAngle, upperAngle, motorTargetVelocity, factor);
                // Force times step gives the impulse bound; a maximum of 100 at a step of 1/60
                // allows about 1.67 per step.
                row3.minImpulse = -motorMaxForce * timeStep;
                row3.maxImpulse = motorMaxForce * timeStep;
                row3.bias += motorTargetVelocity * mf;
            }
            if (!Float.isNaN(n)) {
                // An exceeded limit replaces the motor's impulse bounds. Equal limits push both
                // ways; otherwise only back toward the allowed range.
                if (lowerAngle == upperAngle) {
                    row3.minImpulse = -Float.MAX_VALUE;
                    row3.maxImpulse = Float.MAX_VALUE;
                } else if (angle < lowerAngle) {
                    row3.minImpulse = 0;
                    row3.maxImpulse = Float.MAX_VALUE;
                } else if (angle > upperAngle) {
                    row3.minImpulse = -Float.MAX_VALUE;
                    row3.maxImpulse = 0;
                }
                row3.bias += n * factor;
            }
            if (motorEnabled || !Float.isNaN(n))
                row3.enabled = true;
        }
        Vector3 tmpVec1 = Vector3Pool.get();
        Vector3 tmpVec2 = Vector3Pool.get();
        // Rows 1 and 2 use two axes orthogonal to A's hinge axis, blocking rotation off the hinge.
        cnrmA.findOrthogonal(tmpVec1, tmpVec2);
        tmpVec1.negate(row1.angularAxisJA);
        tmpVec2.negate(row2.angularAxisJA);
        row1.angularAxisJB.copy(tmpVec1);
        row2.angularAxisJB.copy(tmpVec2);
        // cnrmA is overwritten here, after row 3 has used it. Its cross with cnrmB measures axis
        // misalignment, projected on each orthogonal axis as bias.
        cnrmA.cross(cnrmB);
        row1.bias = -cnrmA.dot(tmpVec1) * factor;
        row2.bias = -cnrmA.dot(tmpVec2) * factor;
        Vector3Pool.free(cnrmA).free(cnrmB).free(tmpVec1).free(tmpVec2);
    }
}
