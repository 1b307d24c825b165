package com.pelmerio.bricks3dphysics.constraints;

import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.core.Vector3Pool;

/**
 * Coulomb friction of a contact: two rows along tangents of the contact normal whose impulse is
 * bounded by friction times the contact's current normal impulse. Its rows are solved as part of
 * the contact constraint, which owns the anchors and bodies.
 */
public class FrictionConstraint extends Constraint {
    public final ConstraintRow row1 = new ConstraintRow();
    public final ConstraintRow row2 = new ConstraintRow();

    private final ContactConstraint contact;
    private float friction;

    public FrictionConstraint(ContactConstraint contact) {
        this.contact = contact;
        rows.add(row1);
        rows.add(row2);
    }

    public float getFriction() {
        return friction;
    }

    /**
     * Zero or less leaves the rows with no impulse range, so they do nothing.
     */
    public void setFriction(float friction) {
        this.friction = friction;
        row1.minImpulse = row1.maxImpulse = row2.minImpulse = row2.maxImpulse = 0;
    }

    @Override
    public void update(float timeStep) {
        bodyA = contact.bodyA;
        bodyB = contact.bodyB;
        Vector3 tangent1 = Vector3Pool.get();
        Vector3 tangent2 = Vector3Pool.get();
        contact.normal.findOrthogonal(tangent1, tangent2);
        setupRow(row1, tangent1);
        setupRow(row2, tangent2);
        Vector3Pool.free(tangent1).free(tangent2);
    }

    private void setupRow(ConstraintRow row, Vector3 tangent) {
        // Same layout as the contact row: A takes the negated axis, and each angular axis is the
        // anchor's lever arm crossed with the tangent.
        tangent.negate(row.linearAxisJA);
        row.linearAxisJB.copy(tangent);
        contact.localPointA.cross(tangent, row.angularAxisJA).negate();
        contact.localPointB.cross(tangent, row.angularAxisJB);
        // Friction only removes sliding, it never drives it.
        row.bias = 0;
        row.totalImpulse = 0;
        row.minImpulse = row.maxImpulse = 0;
    }

    /**
     * After the normal row is iterated, the friction bounds follow its accumulated impulse.
     */
    @Override
    public void onAfterIterate(ConstraintRow row) {
        if (row != contact.rows.get(0) || friction <= 0) return;
        float max = friction * row.totalImpulse;
        row1.maxImpulse = row2.maxImpulse = max;
        row1.minImpulse = row2.minImpulse = -max;
    }

    // The contact constraint is not warm started, and neither is its friction.
    @Override
    public void warmStart(float dt) {
    }
}
