package com.pelmerio.bricks3dphysics.constraints;

import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.core.QuaternionPool;
import com.pelmerio.bricks3dphysics.objects.Body;

/**
 * This constraint locks the relative position and orientation of bodies, effectively gluing them together.
 */
public class FixedConstraint extends PointToPointConstraint {
    private final ConstraintRow row1 = new ConstraintRow();
    private final ConstraintRow row2 = new ConstraintRow();
    private final ConstraintRow row3 = new ConstraintRow();
    private final Quaternion initialRelativeRotation = new Quaternion();

    /**
     * @param bodyA The first body.
     * @param bodyB The second body.
     */
    public FixedConstraint(Body bodyA, Body bodyB) {
        // Zero anchors here make getCenter return the midpoint of the two positions.
        super(bodyA, bodyB);
        // Calculate the center point in world coordinates.
        Vector3 worldCenter = getCenter(new Vector3());
        // Transform world coordinates to local body coordinates.
        Transform.worldPointToLocal(bodyA.position, bodyA.quaternion, worldCenter, localPointA);
        Transform.worldPointToLocal(bodyB.position, bodyB.quaternion, worldCenter, localPointB);
        // Calculate the relative rotation of the bodies.
        initialRelativeRotation.multiplyQuaternions(bodyB.quaternion.clone().conjugate(), bodyA.quaternion);
        // Setup the constraint rows
        row1.angularAxisJA.set(-1, 0, 0);
        row2.angularAxisJA.set(0, -1, 0);
        row3.angularAxisJA.set(0, 0, -1);
        row1.angularAxisJB.set(1, 0, 0);
        row2.angularAxisJB.set(0, 1, 0);
        row3.angularAxisJB.set(0, 0, 1);
        rows.add(row1);
        rows.add(row2);
        rows.add(row3);
    }

    @Override
    public void update(float timeStep) {
        super.update(timeStep);
        // Calculate the current relative rotation quaternion of the bodies
        Quaternion qRelCurrent = QuaternionPool.get();
        Quaternion qA = QuaternionPool.get();
        qA.copy(bodyA.quaternion).conjugate();
        bodyB.quaternion.multiply(initialRelativeRotation, qRelCurrent).multiply(qA);
        float factor = ERP / timeStep;
        // For a small angle, a quaternion's vector part is about axis times half the angle, so
        // doubling it gives the angle error. An error of 0.1 rad about x gives x ≈ 0.05 and a bias
        // of -0.05 * 12 * 2 = -1.2.
        row1.bias = -qRelCurrent.x * factor * 2.0f;
        row2.bias = -qRelCurrent.y * factor * 2.0f;
        row3.bias = -qRelCurrent.z * factor * 2.0f;
        QuaternionPool.free(qRelCurrent).free(qA);
    }
}
