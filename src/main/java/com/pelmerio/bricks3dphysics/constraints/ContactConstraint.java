package com.pelmerio.bricks3dphysics.constraints;

import com.pelmerio.bricks3dengine.math.Vector3;

/**
 * A constraint of contact between two bodies.
 */
public class ContactConstraint extends Constraint {
    protected final ConstraintRow row = new ConstraintRow();
    private float restitution;
    private float penetrationDepth;

    public final Vector3 normal;
    public final Vector3 contactPoint = new Vector3();

    private FrictionConstraint frictionConstraint;

    public ContactConstraint() {
        // Anchors start at zero; the collision detectors write them for each contact.
        super(Vector3.zero, Vector3.zero);
        // A non-negative impulse lets a contact only push the bodies apart.
        row.minImpulse = 0;
        row.maxImpulse = Float.MAX_VALUE;
        // normal is the same object as row.linearAxisJB, so writing the normal sets B's linear
        // axis directly.
        normal = row.linearAxisJB;
        rows.add(row);
    }

    /**
     * Returns the factor at which a colliding body repels when collided.
     */
    public float getRestitution() {
        return restitution;
    }

    /**
     * Sets the factor at which a colliding body takes the reaction.
     */
    public void setRestitution(float value) {
        restitution = value;
    }

    /**
     * Sets the friction factor.
     *
     * @param value A value less than or equal to zero will disable friction.
     */
    public void setFriction(float value) {
        // Friction rows are created once and stay in rows. A later zero or negative value is only
        // passed on to the friction constraint.
        if (value > 0) {
            if (frictionConstraint == null) {
                frictionConstraint = new FrictionConstraint(this);
                rows.add(frictionConstraint.row1);
                rows.add(frictionConstraint.row2);
            }
            frictionConstraint.setFriction(value);
        } else if (frictionConstraint != null)
            frictionConstraint.setFriction(value);
    }

    /**
     * Returns the penetration depth between the two bodies.
     */
    public float getPenetrationDepth() {
        return penetrationDepth;
    }

    /**
     * Sets the depth of colliding penetration between the two bodies.
     */
    public void setPenetrationDepth(float value) {
        penetrationDepth = value;
    }

    /**
     * Computes the contact point averaging the both anchors.
     */
    public void computeContactPoint() {
        // The anchors are added to the positions unrotated, since contact anchors are
        // world-oriented offsets.
        contactPoint.x = (bodyA.position.x + localPointA.x + bodyB.position.x + localPointB.x) * 0.5f;
        contactPoint.y = (bodyA.position.y + localPointA.y + bodyB.position.y + localPointB.y) * 0.5f;
        contactPoint.z = (bodyA.position.z + localPointA.z + bodyB.position.z + localPointB.z) * 0.5f;
    }

    @Override
    public void update(float timeStep) {
        normal.negate(row.linearAxisJA);
        localPointA.cross(normal, row.angularAxisJA).negate();
        float result = 0.0f;
        result -= bodyA.getVelocityAlongNormal(localPointA, normal);
        localPointB.cross(normal, row.angularAxisJB);
        result += bodyB.getVelocityAlongNormal(localPointB, normal);
        result *= restitution;
        // Restitution-scaled normal velocity plus a depth correction. A depth of -0.01 at a step
        // of 1/60 contributes 0.01 * 0.2 * 60 = 0.12.
        row.bias = -penetrationDepth * (ERP / timeStep) - result;
        if (frictionConstraint != null)
            frictionConstraint.update(timeStep);
    }

    /**
     * Destroy the constraint.
     */
    public ContactConstraint destroy() {
        // Clears bodies, coefficients and accumulated impulses. Friction rows stay in rows with
        // friction set to zero; returns this for chaining.
        bodyA = null;
        bodyB = null;
        restitution = 0;
        penetrationDepth = 0;
        row.totalImpulse = 0;
        if (frictionConstraint != null) {
            frictionConstraint.setFriction(0);
            frictionConstraint.row1.totalImpulse = 0;
            frictionConstraint.row2.totalImpulse = 0;
        }
        return this;
    }

    @Override
    public void onAfterIterate(ConstraintRow row) {
        if (frictionConstraint != null)
            frictionConstraint.onAfterIterate(row);
    }

    // Contacts are not warm started.
    @Override
    public void warmStart(float dt) {
    }
}
