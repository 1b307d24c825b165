package com.pelmerio.bricks3dphysics.constraints;

import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.World;
import com.pelmerio.bricks3dphysics.core.Vector3Pool;
import com.pelmerio.bricks3dphysics.objects.Body;

import java.util.ArrayList;

/**
 * The base class for constraints.
 */
public abstract class Constraint {
    /**
     * Error reduction factor. A position error becomes a velocity bias of error * ERP / timeStep:
     * 0.1 at a step of 1/60 gives 0.1 * 0.2 * 60 = 1.2.
     */
    public static final float ERP = 0.2f;

    /**
     * The constrained body A.
     */
    public Body bodyA;
    /**
     * The constrained body B.
     */
    public Body bodyB;

    /**
     * The list of constraint rows.
     */
    public final ArrayList<ConstraintRow> rows;
    /**
     * The local point A relative to BodyA.
     */
    public final Vector3 localPointA;
    /**
     * The local point B relative to BodyB.
     */
    public final Vector3 localPointB;

    private Object tag;

    /**
     * Constraints built this way have null anchors, which getCenter handles.
     */
    protected Constraint() {
        rows = new ArrayList<>(6);
        localPointA = null;
        localPointB = null;
    }

    protected Constraint(Vector3 localPointA, Vector3 localPointB) {
        rows = new ArrayList<>(6);
        this.localPointA = localPointA.clone();
        this.localPointB = localPointB.clone();
    }

    protected Constraint(Body bodyA, Vector3 worldPointA, Body bodyB, Vector3 worldPointB) {
        // The given points are stored in localPointA/B as they are. Both bodies are woken so the
        // constraint acts on the next step.
        this(worldPointA, worldPointB);
        bodyA.setSleeping(false);
        bodyB.setSleeping(false);
        this.bodyA = bodyA;
        this.bodyB = bodyB;
    }

    /**
     * Returns the tag object.
     *
     * @return The tag.
     */
    public Object getTag() {
        return tag;
    }

    /**
     * Sets the tag object.
     *
     * @param value The tag.
     */
    public void setTag(Object value) {
        this.tag = value;
    }

    /**
     * Called if the constraint was added to the world.
     * <p/>
     * Resets the accumulated impulse of every row.
     */
    public void onAddToWorld(World world) {
        // Clears impulses left from an earlier stay in a world so they are not warm started.
        for (ConstraintRow row : rows)
            row.totalImpulse = 0.0f;
    }

    /**
     * Called every tick before each iteration.
     *
     * @param timeStep The world timestep.
     */
    public abstract void update(float timeStep);

    /**
     * Called after each constraint is iterated.
     *
     * @param row The constraint row.
     */
    public void onAfterIterate(ConstraintRow row) {
    }

    /**
     * Called if the constraint was removed from the world.
     */
    public void onRemoveFromWorld(World world) {
    }

    /**
     * Action to be performed before the first iteration.
     *
     * @param dt The factor applied to the accumulated impulses.
     */
    public void warmStart(float dt) {
        // Reapplies last step's impulses scaled by dt (0.8 keeps 80%) before iterating. Disabled
        // rows are skipped and keep their stored impulse.
        for (ConstraintRow row : rows) {
            if (!row.enabled)
                continue;
            row.totalImpulse *= dt;
            bodyA.solveProperties.linearVelocity.multiplyAdd(row.totalImpulse, row.iMJlA);
            bodyB.solveProperties.linearVelocity.multiplyAdd(row.totalImpulse, row.iMJlB);
            bodyA.solveProperties.angularVelocity.multiplyAdd(row.totalImpulse, row.iMJaA);
            bodyB.solveProperties.angularVelocity.multiplyAdd(row.totalImpulse, row.iMJaB);
        }
    }

    /**
     * Returns the center in world space between the two constraint anchor points.
     *
     * @param result The vector to store the result in.
     * @return The center vector.
     */
    public Vector3 getCenter(Vector3 result) {
        // Without anchors, or with both at zero, the centre is the midpoint of the body positions.
        if (localPointA == null || localPointB == null || (localPointA.isZero() && localPointB.isZero()))
            return result.addVectors(bodyA.position, bodyB.position).multiply(0.5f);
        Vector3 temp = Vector3Pool.get();
        result.setZero();
        localPointA.transform(bodyA.position, bodyA.quaternion, temp);
        result.add(temp);
        localPointB.transform(bodyB.position, bodyB.quaternion, temp);
        result.add(temp);
        Vector3Pool.free(temp);
        return result.multiply(0.5f);
    }

    /**
     * Returns a factor with which to scale the target velocity.
     *
     * @param value          The current value.
     * @param lowerLimit     The lower limit.
     * @param upperLimit     The upper limit.
     * @param targetVelocity The target velocity.
     * @param dt             The divisor applied to the target velocity.
     */
    protected static float getMotorFactor(float value, float lowerLimit, float upperLimit, float targetVelocity, float dt) {
        // Lower above upper means limits are off, so full speed; equal limits lock the joint, so
        // no drive. Otherwise the factor fades near the limit it moves toward. With upper 1.0,
        // value 0.9 and relVel 0.5, it is (1.0 - 0.9) / 0.5 = 0.2.
        if (lowerLimit > upperLimit)
            return 1.0f;
        else if (lowerLimit == upperLimit)
            return 0.0f;
        float relVel = targetVelocity / dt;
        if (relVel < 0.0f) {
            if (value >= lowerLimit && value < lowerLimit - relVel)
                return (lowerLimit - value) / relVel;
            else if (!(value < lowerLimit))
                return 1.0f;
        } else if (relVel > 0.0f) {
            if (value <= upperLimit && value > upperLimit - relVel)
                return (upperLimit - value) / relVel;
            else if (!(value > upperLimit))
                return 1.0f;
        }
        // Reached with zero target velocity, or when the value is already past the limit it moves
        // toward.
        return 0.0f;
    }
}
