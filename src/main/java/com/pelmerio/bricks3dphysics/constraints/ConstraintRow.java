package com.pelmerio.bricks3dphysics.constraints;

import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.objects.Body;

/**
 * One scalar row of a constraint: the Jacobian (linear and angular axes for each body), the
 * target velocity (bias) and the bounds of the accumulated impulse. PGSSolver refreshes it with
 * update() and then iterates it.
 */
public class ConstraintRow {
    public final Vector3 linearAxisJA = new Vector3();
    public final Vector3 linearAxisJB = new Vector3();
    public final Vector3 angularAxisJA = new Vector3();
    public final Vector3 angularAxisJB = new Vector3();

    /**
     * The Jacobian axes scaled by each body's inverse mass and world inverse inertia: the
     * velocity change one unit of impulse causes.
     */
    public final Vector3 iMJlA = new Vector3();
    public final Vector3 iMJlB = new Vector3();
    public final Vector3 iMJaA = new Vector3();
    public final Vector3 iMJaB = new Vector3();

    /**
     * The relative velocity along the row the constraint asks for.
     */
    public float bias;
    /**
     * The impulse that would reach the bias from the predicted velocities, before any solver
     * correction.
     */
    public float rhs;
    /**
     * The inverse of the effective mass J M^-1 J^T, or 0 when nothing can move along the row.
     */
    public float invJD;
    public float totalImpulse;
    public float minImpulse = -Float.MAX_VALUE;
    public float maxImpulse = Float.MAX_VALUE;
    public boolean enabled = true;

    /**
     * Refreshes the scaled axes, effective mass and rhs from the constraint's bodies and the
     * velocities they are predicted to have at the end of the step.
     */
    public void update(Constraint constraint, Vector3 linearVelocityA, Vector3 angularVelocityA,
                       Vector3 linearVelocityB, Vector3 angularVelocityB) {
        Body.SolveProperties a = constraint.bodyA.solveProperties;
        Body.SolveProperties b = constraint.bodyB.solveProperties;
        linearAxisJA.multiply(a.invMass, iMJlA);
        linearAxisJB.multiply(b.invMass, iMJlB);
        multiply(a.invInertiaWorld, angularAxisJA, iMJaA);
        multiply(b.invInertiaWorld, angularAxisJB, iMJaB);
        float jd = linearAxisJA.dot(iMJlA) + linearAxisJB.dot(iMJlB) + angularAxisJA.dot(iMJaA) + angularAxisJB.dot(iMJaB);
        invJD = jd > 0 ? 1f / jd : 0f;
        float velocity = linearAxisJA.dot(linearVelocityA) + angularAxisJA.dot(angularVelocityA)
                + linearAxisJB.dot(linearVelocityB) + angularAxisJB.dot(angularVelocityB);
        rhs = (bias - velocity) * invJD;
    }

    /**
     * target = m * v for a column-major 3x3 matrix.
     */
    private static void multiply(float[] m, Vector3 v, Vector3 target) {
        target.set(m[0] * v.x + m[3] * v.y + m[6] * v.z,
                m[1] * v.x + m[4] * v.y + m[7] * v.z,
                m[2] * v.x + m[5] * v.y + m[8] * v.z);
    }
}
