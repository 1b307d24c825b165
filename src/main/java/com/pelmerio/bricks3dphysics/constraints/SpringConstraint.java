package com.pelmerio.bricks3dphysics.constraints;

import com.pelmerio.bricks3dengine.material.LineMaterial;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Line;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dphysics.core.Vector3Pool;
import com.pelmerio.bricks3dphysics.objects.Body;

/**
 * A slider whose position is pulled back to its rest value (0, the pose at construction) by a
 * damped spring: force = -stiffness * position - c * rate, with c from the damping ratio. Limits
 * and motor work as in SliderConstraint.
 */
public class SpringConstraint extends SliderConstraint {
    private float stiffness;
    private float damping;
    private Line visualObject;

    /**
     * @param bodyA       The first body.
     * @param localPointA The anchor in body A's frame.
     * @param axis        The spring axis in body A's frame.
     * @param bodyB       The second body.
     * @param localPointB The anchor in body B's frame.
     */
    public SpringConstraint(Body bodyA, Vector3 localPointA, Vector3 axis, Body bodyB, Vector3 localPointB) {
        super(bodyA, localPointA, axis, bodyB, localPointB);
    }

    /**
     * The stiffness that makes the pair oscillate at the given frequency in hertz:
     * m * (2 pi f)^2, with m the reduced mass of the two bodies (a static body counts as
     * infinitely heavy).
     */
    public static float calculateStiffness(Body bodyA, Body bodyB, float frequency) {
        float omega = 2f * (float) Math.PI * frequency;
        return getReducedMass(bodyA, bodyB) * omega * omega;
    }

    private static float getReducedMass(Body bodyA, Body bodyB) {
        float invMass = bodyA.getInvMass() + bodyB.getInvMass();
        return invMass > 0 ? 1f / invMass : 0f;
    }

    public float getStiffness() {
        return stiffness;
    }

    public synchronized void setStiffness(float stiffness) {
        this.stiffness = stiffness;
    }

    public float getDamping() {
        return damping;
    }

    /**
     * Sets the damping ratio: 0 swings forever, 1 returns to rest without overshooting.
     */
    public synchronized void setDamping(float damping) {
        this.damping = damping;
    }

    @Override
    public synchronized void update(float timeStep) {
        super.update(timeStep);
        float c = 2f * damping * (float) Math.sqrt(stiffness * getReducedMass(bodyA, bodyB));
        float magnitude = -stiffness * getCurrentPosition() - c * getCurrentPositionRate();
        if (magnitude == 0) return;
        // Forces set here are part of this step: the solver predicts with them and the world
        // integrates them afterwards.
        Vector3 direction = Vector3Pool.get();
        Vector3 arm = Vector3Pool.get();
        direction.copy(axis).applyQuaternion(bodyA.quaternion);
        localPointB.transform(bodyB.position, bodyB.quaternion, arm).sub(bodyB.position);
        bodyB.applyForce(magnitude, direction, arm);
        localPointA.transform(bodyA.position, bodyA.quaternion, arm).sub(bodyA.position);
        bodyA.applyForce(-magnitude, direction, arm);
        Vector3Pool.free(direction).free(arm);
    }

    /**
     * A line between the two anchors in world space. The same line is returned and moved to the
     * current anchors on each call, so it can be refreshed every frame.
     */
    public Object3D createVisualObject(int color) {
        Vector3 pointA = localPointA.clone().transform(bodyA.position, bodyA.quaternion);
        Vector3 pointB = localPointB.clone().transform(bodyB.position, bodyB.quaternion);
        if (visualObject == null) {
            visualObject = new Line(pointA, pointB, new LineMaterial(color, 2f));
        } else {
            visualObject.set(pointA, pointB);
        }
        return visualObject;
    }
}
