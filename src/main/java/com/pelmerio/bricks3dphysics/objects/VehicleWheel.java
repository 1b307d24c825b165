/*
 * Simulates one raycast wheel attached to a chassis body. Each step, update(deltaTime) saves the
 * previous steering and spin, advances the spin from the chassis velocity at the wheel, and
 * recomputes the world position and attached shape children. It then casts the suspension ray from
 * that position and either pushes the chassis with a spring-damper force (when SuspensionOptions
 * is set) or adds a ground contact constraint (when it is null). updateVisualObject(alpha) later
 * blends between the saved and current values for rendering, and chassisBody must be set before
 * any update call.
 */
package com.pelmerio.bricks3dphysics.objects;

import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.core.Stack;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Bone;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dphysics.constraints.ContactConstraint;
import com.pelmerio.bricks3dphysics.core.QuaternionPool;
import com.pelmerio.bricks3dphysics.core.Vector3Pool;
import com.pelmerio.bricks3dphysics.shapes.ShapeChild;

import java.util.List;

public class VehicleWheel {
    public final Vector3 position = new Vector3();
    public final Vector3 localPosition = new Vector3();
    public final Quaternion localQuaternion = new Quaternion();
    /**
     * Shared by every wheel to walk a bone's parent chain, which is why its use below is
     * synchronized.
     */
    private static final Stack<Object3D> stack = new Stack<>();
    /**
     * Spin added per step; it is recomputed only while on the ground and otherwise decays, so the
     * wheel keeps turning in the air.
     */
    private float deltaRotation;
    private float rotation;
    public final RaycastHit<Body> raycastHit = new RaycastHit<>();
    private List<ShapeChild> shapes;
    /**
     * previousRotation and previousSteering hold the values from the start of the last update,
     * used as the lerp start in updateVisualObject.
     */
    private float previousRotation;
    private float previousSteering;
    private Body chassisBody;
    private SuspensionOptions suspensionOptions;
    private Object3D visualObject;
    /**
     * When false, the visual object is drawn with zero steering and only spins.
     */
    private boolean canUpdateSteering = true;
    private Object tag;
    private Runnable onUpdateVisualObjectListener;
    protected float engineForce;
    protected float brakeForce;
    protected float radius;
    protected float steering; // angle in radians
    // Wheel axes in the chassis' local space.
    protected Vector3 rightAxis = Vector3.left;
    protected Vector3 upAxis = Vector3.up;
    // Enables or disables the steering of this wheel.
    protected boolean steeringEnabled = true;
    // Determines the influence of wheel roll on the stability of the vehicle.
    protected float rollInfluence = 0.01f;
    // Friction slip for wheel-ground interactions.
    protected float frictionSlip = 5f;
    protected float skidFactor = 1;
    // Whether this is a front wheel.
    protected boolean front = false;

    public void setSteeringEnabled(boolean steeringEnabled) {
        this.steeringEnabled = steeringEnabled;
    }

    public float getEngineForce() {
        return engineForce;
    }

    public void setEngineForce(float engineForce) {
        this.engineForce = engineForce;
    }

    public float getBrakeForce() {
        return brakeForce;
    }

    public void setBrakeForce(float brakeForce) {
        this.brakeForce = brakeForce;
    }

    public float getRadius() {
        return radius;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public float getSteering() {
        return steering;
    }

    public float getRotation() {
        return rotation;
    }

    public float getSkidFactor() {
        return skidFactor;
    }

    /**
     * Returns whether the wheel is touching some object.
     */
    public boolean isOnGround() {
        // Requires both a hit flag and a hit body, so a reported hit without a body still counts
        // as airborne.
        return raycastHit.hasHit && raycastHit.object != null;
    }

    public SuspensionOptions getSuspensionOptions() {
        return suspensionOptions;
    }

    public void setSuspensionOptions(SuspensionOptions suspensionOptions) {
        this.suspensionOptions = suspensionOptions;
    }

    public float getDeltaRotation() {
        return deltaRotation;
    }

    public boolean isFront() {
        return front;
    }

    public float getRollInfluence() {
        return rollInfluence;
    }

    public void setRollInfluence(float rollInfluence) {
        this.rollInfluence = rollInfluence;
    }

    public void setVisualObject(Object3D visualObject, boolean canUpdateSteering) {
        this.visualObject = visualObject;
        this.canUpdateSteering = canUpdateSteering;
    }

    /**
     * The ancestor body.
     */
    public Body getChassisBody() {
        return chassisBody;
    }

    /**
     * The ancestor body.
     */
    public void setChassisBody(Body body) {
        this.chassisBody = body;
    }

    public List<ShapeChild> getShapes() {
        return shapes;
    }

    public void setShapes(List<ShapeChild> shapes) {
        this.shapes = shapes;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object3D getVisualObject() {
        return visualObject;
    }

    public void setVisualObject(Object3D visualObject) {
        setVisualObject(visualObject, true);
    }

    public void setOnUpdateVisualObjectListener(Runnable listener) {
        this.onUpdateVisualObjectListener = listener;
    }

    /**
     * Investigates the suspension ray for collisions.
     */
    private void castRay() {
        // Ray end is the wheel position moved down the chassis-rotated up axis by radius *
        // 1.09375, e.g. 0.4375 for radius 0.4, so it reaches slightly past the tyre.
        Vector3 rayEnd = Vector3Pool.get();
        rayEnd.copy(upAxis).applyQuaternion(chassisBody.quaternion);
        rayEnd.multiply(-(radius + radius * 0.09375f)).add(position);

        raycastHit.reset();

        // Layer 27 is set on the chassis only for the duration of the raycast and cleared right
        // after, so the bit does not remain on the chassis.
        chassisBody.layers.set(27);
        chassisBody.world.raycast(position, rayEnd, raycastHit);
        chassisBody.layers.unset(27);

        Vector3Pool.free(rayEnd);
    }

    /**
     * Performs suspension physics calculations.
     */
    private void updateSuspension(float deltaTime) {
        // Saved before the new compression is written, so updateVisualObject can interpolate
        // between the two.
        suspensionOptions.previousDistance = suspensionOptions.distance;

        // Hits between radius and the ray end still count as on ground, but give zero compression
        // through the else branch.
        if (isOnGround() && raycastHit.distance <= radius) {
            Vector3 relativePoint = Vector3Pool.get();
            raycastHit.point.sub(chassisBody.position, relativePoint);
            float velocityAlongNormal = chassisBody.getVelocityAlongNormal(relativePoint, raycastHit.normal);
            // Compression is how far the ground is inside the radius, clamped to maxDistance.
            // Example: radius 0.5, hit at 0.3, stiffness 100, damping 1, normal velocity 0.1,
            // deltaTime 1/60 gives spring 20, damping 6, force 14.
            suspensionOptions.distance = Math.min(radius - raycastHit.distance, suspensionOptions.maxDistance);
            float springForce = suspensionOptions.stiffness * suspensionOptions.distance;
            float dampingForce = suspensionOptions.damping * velocityAlongNormal / deltaTime;
            float force = springForce - dampingForce;

            // Only positive forces are applied, so the suspension can push the chassis away from
            // the ground but never pull it down.
            if (force > 0) chassisBody.applyForce(force, raycastHit.normal, relativePoint);

            Vector3Pool.free(relativePoint);
        } else {
            suspensionOptions.distance = 0;
        }
    }

    /**
     * Updates the shapes related to the wheel.
     */
    public void updateTransform() {
        // World position comes from localPosition transformed by the chassis pose; castRay starts
        // its ray here.
        localPosition.transform(chassisBody.position, chassisBody.quaternion, position);

        if (shapes == null) return;

        Quaternion quaternion = QuaternionPool.get();
        for (ShapeChild child : shapes) {
            child.position.copy(localPosition);
            if (suspensionOptions != null) {
                // Uses the compression from the previous step, since update calls this before
                // castRay and updateSuspension.
                child.position.multiplyAdd(suspensionOptions.distance, upAxis);
            }
            // Rotation is steering about upAxis, then spin about rightAxis, then the fixed
            // localQuaternion.
            child.quaternion.setFromAxisAngle(upAxis, steering);
            child.quaternion.multiply(quaternion.setFromAxisAngle(rightAxis, rotation)).multiply(localQuaternion);
        }
        QuaternionPool.free(quaternion);
    }

    /**
     * Calculates the wheel's rotation from the chassis velocity at the wheel.
     */
    private void updateRotation(float deltaTime) {
        if (isOnGround()) {
            Vector3 pointVelocity = Vector3Pool.get();
            Vector3 upProjection = Vector3Pool.get();

            // Forward direction is up cross right in chassis space, rotated into world space.
            upProjection.crossVectors(upAxis, rightAxis)
                    .applyQuaternion(chassisBody.quaternion);
            chassisBody.getVelocityAtWorldPoint(position, pointVelocity);
            // Removes the component along the ground normal, so only rolling along the surface
            // turns the wheel.
            upProjection.multiplyAdd(-upProjection.dot(raycastHit.normal), raycastHit.normal);
            // Arc length over radius gives the angle: speed 10 along forward, deltaTime 0.02 and
            // radius 0.5 give -0.4 rad.
            deltaRotation = -upProjection.dot(pointVelocity) * deltaTime / radius;

            Vector3Pool.free(pointVelocity).free(upProjection);
        }

        rotation += deltaRotation;
        // Decays by 1% per step, which matters only while airborne since the ground branch
        // overwrites it.
        deltaRotation *= .99f;
    }

    public void updateVisualObject(float alpha) {
        if (visualObject != null) {
            // alpha blends from the start-of-step values (0) to the current ones (1).
            float lerpSteering = canUpdateSteering ? Mathf.lerp(previousSteering, steering, alpha) : 0f;
            float lerpRotation = Mathf.lerp(previousRotation, rotation, alpha);

            Quaternion quaternion = QuaternionPool.get();
            visualObject.quaternion.setFromAxisAngle(upAxis, lerpSteering);
            visualObject.quaternion.multiply(quaternion.setFromAxisAngle(rightAxis, lerpRotation))
                    .multiply(localQuaternion);
            QuaternionPool.free(quaternion);

            // A bone's quaternion is local to its parent, so the chassis-relative rotation built
            // above is converted through each ancestor.
            if (visualObject instanceof Bone) {
                Object3D parent = visualObject.getParent();

                if (parent instanceof Bone) {
                    synchronized (stack) {
                        // Pushes bone ancestors up to the first non-bone, then pops them so the
                        // topmost bone is converted first.
                        while (parent instanceof Bone) {
                            stack.push(parent);
                            parent = parent.getParent();
                        }

                        while (!stack.isEmpty()) {
                            Object3D parentObject = stack.pop();
                            Transform.worldQuaternionToLocal(parentObject.quaternion, visualObject.quaternion);
                        }
                    }
                } else {
                    // A bone visual object needs a parent here, since its quaternion is read
                    // without a null check.
                    Transform.worldQuaternionToLocal(parent.quaternion, visualObject.quaternion);
                }
            }
        }

        if (suspensionOptions != null) {
            suspensionOptions.interpolatedDistance = Mathf.lerp(suspensionOptions.previousDistance, suspensionOptions.distance, alpha);
        }

        if (onUpdateVisualObjectListener != null) {
            onUpdateVisualObjectListener.run();
        }
    }

    /**
     * Creates a contact constraint with the ground when the wheel penetrates it.
     * Used when the suspension is disabled.
     */
    private void createContactConstraint() {
        if (isOnGround()) {
            // Negative when the ground is closer than the radius, i.e. the wheel has sunk into it.
            float penetrationDepth = raycastHit.distance - radius;
            if (penetrationDepth < 0) {
                ContactConstraint contactConstraint = chassisBody.world.narrowphase.createContactConstraint();
                contactConstraint.bodyA = chassisBody;
                contactConstraint.bodyB = raycastHit.object;
                contactConstraint.setRestitution(0.01f);
                contactConstraint.setFriction(0f);
                contactConstraint.setPenetrationDepth(penetrationDepth);
                // Contact normal is the reverse of the hit normal, with restitution 0.01 and no
                // friction.
                raycastHit.normal.negate(contactConstraint.normal);
                // Point A is the hit point moved back along the hit normal by the penetration
                // depth, stored relative to the chassis; point B is the hit point relative to the
                // ground body.
                contactConstraint.normal.multiply(penetrationDepth, contactConstraint.localPointA).add(raycastHit.point).sub(contactConstraint.bodyA.position);
                raycastHit.point.sub(contactConstraint.bodyB.position, contactConstraint.localPointB);
                chassisBody.world.narrowphase.addContactConstraint(contactConstraint);
            }
        }
    }

    public void update(float deltaTime) {
        previousSteering = steering;
        previousRotation = rotation;

        updateRotation(deltaTime);
        // Must run before castRay, because the ray starts from the position this computes.
        updateTransform();

        castRay();

        if (suspensionOptions != null) {
            updateSuspension(deltaTime);
        } else {
            createContactConstraint();
        }
    }

    /**
     * Writes into and returns the given quaternion: steering and spin composed in chassis space,
     * then premultiplied by the chassis rotation, without localQuaternion.
     */
    public Quaternion getWorldQuaternion(Quaternion wheelQuaternion) {
        Quaternion quaternion = QuaternionPool.get();
        wheelQuaternion.setFromAxisAngle(upAxis, steering);
        wheelQuaternion.multiply(quaternion.setFromAxisAngle(rightAxis, rotation))
                .premultiply(chassisBody.quaternion);
        QuaternionPool.free(quaternion);
        return wheelQuaternion;
    }

    public void setFrictionSlip(float frictionSlip) {
        this.frictionSlip = frictionSlip;
    }

    public float getFrictionSlip() {
        return frictionSlip;
    }

    public Vector3 getRightAxis() {
        return rightAxis;
    }

    public void setRightAxis(Vector3 rightAxis) {
        this.rightAxis = rightAxis;
    }

    public Vector3 getUpAxis() {
        return upAxis;
    }

    public void setUpAxis(Vector3 upAxis) {
        this.upAxis = upAxis;
    }

    /**
     * Spring-damper settings; distance and previousDistance are written only by VehicleWheel, and
     * interpolatedDistance is the render-time blend of them.
     */
    public static class SuspensionOptions {
        public float stiffness = 100f;
        public float damping = 1f;
        public float maxDistance = 1f;
        public float interpolatedDistance = 0f;
        private float previousDistance = 0f;
        private float distance = 0f;
    }
}
