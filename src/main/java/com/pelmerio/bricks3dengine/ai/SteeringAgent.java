package com.pelmerio.bricks3dengine.ai;

import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.objects.Body;

import java.util.ArrayList;

/**
 * An agent moved by the sum of its steering behaviors. Movement and turning happen in the plane
 * across the rotation axis, as on the ground; the agent turns to face where it moves.
 */
public class SteeringAgent extends Agent {
    public final Vector3 velocity = new Vector3();
    private final ArrayList<SteeringBehavior> behaviors = new ArrayList<>();
    private final Vector3 rotationAxis = new Vector3(0, 1, 0);
    private final Vector3 steering = new Vector3(), force = new Vector3(), direction = new Vector3(), toTarget = new Vector3();
    private final Quaternion targetQuaternion = new Quaternion();
    private float maxSpeed = 1;
    private float maxTurnRate = (float) Math.PI;

    /**
     * Starts from the body's pose.
     */
    public SteeringAgent(Body body) {
        super(body);
        position.copy(body.position);
        quaternion.copy(body.quaternion);
    }

    public float getMaxSpeed() {
        return maxSpeed;
    }

    public void setMaxSpeed(float maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public void setRotationAxis(Vector3 rotationAxis) {
        this.rotationAxis.copy(rotationAxis).normalize();
    }

    public synchronized void addBehavior(SteeringBehavior behavior) {
        behaviors.add(behavior);
    }

    public synchronized void removeBehavior(SteeringBehavior behavior) {
        behaviors.remove(behavior);
    }

    /**
     * The first behavior of the class, or null.
     */
    public synchronized <T extends SteeringBehavior> T getBehaviorByClass(Class<T> type) {
        for (SteeringBehavior behavior : behaviors) {
            if (type.isInstance(behavior)) return type.cast(behavior);
        }
        return null;
    }

    /**
     * Applies the behaviors' forces for deltaTime seconds. The force is limited so the agent can
     * reach its top speed in a quarter of a second.
     */
    public synchronized void update(float deltaTime) {
        steering.setZero();
        for (SteeringBehavior behavior : behaviors) {
            if (!behavior.enabled) continue;
            behavior.calculate(this, force.setZero(), deltaTime);
            steering.multiplyAdd(behavior.weight, force);
        }
        flatten(steering);
        float maxForce = maxSpeed * 4;
        if (steering.lengthSq() > maxForce * maxForce) steering.setLength(maxForce);
        velocity.multiplyAdd(deltaTime, steering);
        if (velocity.lengthSq() > maxSpeed * maxSpeed) velocity.setLength(maxSpeed);
        position.multiplyAdd(deltaTime, velocity);
        if (velocity.lengthSq() > 0.0001f) rotateTo(direction.copy(position).add(velocity), deltaTime, 0);
        // The body goes where the agent is, so contacts, rays and sight meet it there.
        Body body = getSyncObject();
        body.position.copy(position);
        body.quaternion.copy(quaternion);
    }

    /**
     * Turns toward the point about the rotation axis, at most maxTurnRate (π) radians a second.
     *
     * @return True when already facing it within tolerance radians; the agent is not turned then.
     */
    public synchronized boolean rotateTo(Vector3 target, float deltaTime, float tolerance) {
        flatten(toTarget.subVectors(target, position));
        if (toTarget.lengthSq() < 0.000001f) return true;
        targetQuaternion.lookAt(toTarget, rotationAxis);
        float dot = Math.abs(quaternion.x * targetQuaternion.x + quaternion.y * targetQuaternion.y
                + quaternion.z * targetQuaternion.z + quaternion.w * targetQuaternion.w);
        float angle = 2 * (float) Math.acos(Math.min(1, dot));
        if (angle <= tolerance) return true;
        quaternion.slerp(targetQuaternion, Math.min(1, maxTurnRate * deltaTime / angle));
        return false;
    }

    /**
     * Removes the part along the rotation axis.
     */
    Vector3 flatten(Vector3 vector) {
        return vector.multiplyAdd(-vector.dot(rotationAxis), rotationAxis);
    }
}
