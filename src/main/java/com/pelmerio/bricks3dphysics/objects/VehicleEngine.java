package com.pelmerio.bricks3dphysics.objects;

import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Bone;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dphysics.World;
import com.pelmerio.bricks3dphysics.shapes.ShapeChild;

import java.util.List;

/**
 * The engines of the vehicle, used to propel it.
 *
 * @see Vehicle
 */
public class VehicleEngine {
    protected List<ShapeChild> shapes;
    protected Object3D visualObject;
    protected float engineForce;
    protected float rotationVelocity;

    /**
     * Local position of the child engine visual object.
     */
    public final Vector3 localPosition = new Vector3();
    /**
     * Local quaternion of the child engine visual object.
     */
    public final Quaternion localQuaternion = new Quaternion();

    protected Vector3 forwardAxis = Vector3.forward;
    protected boolean powered = true;
    protected float maxRotationVelocity = 0.7f;
    private float rotation = 0;
    private float previousRotation = 0;
    protected float rotationChangeSpeed = 0.4f;
    protected boolean hover = false;
    protected boolean useThrottle = true;
    private Object tag;
    private Body vehicleBody;

    public List<ShapeChild> getShapes() {
        return shapes;
    }

    public void setShapes(List<ShapeChild> shapes) {
        this.shapes = shapes;
    }

    public float getEngineForce() {
        return engineForce;
    }

    public void setEngineForce(float engineForce) {
        this.engineForce = engineForce;
    }

    public boolean isPowered() {
        return powered;
    }

    public void setPowered(boolean powered) {
        this.powered = powered;
    }

    public float getRotationVelocity() {
        return rotationVelocity;
    }

    public void setRotationVelocity(final float rotationVelocity) {
        this.rotationVelocity = rotationVelocity;
    }

    public void setMaxRotationVelocity(float maxRotationVelocity) {
        this.maxRotationVelocity = maxRotationVelocity;
    }

    public float getMaxRotationVelocity() {
        return this.maxRotationVelocity;
    }

    public void setRotationChangeSpeed(float rotationChangeSpeed) {
        this.rotationChangeSpeed = rotationChangeSpeed;
    }

    public void updateVisualObject(float alpha) {
        if (visualObject != null) {
            // The rotation is interpolated between the last two steps by alpha, so drawing between
            // physics steps stays smooth.
            float interRotation = Mathf.lerp(previousRotation, rotation, alpha);

            // The spin about forwardAxis is applied before localQuaternion, then copied to every
            // shape so the collision shapes follow the visual rotation.
            visualObject.quaternion.setFromAxisAngle(forwardAxis, interRotation);
            visualObject.quaternion.multiply(localQuaternion);

            if (shapes != null) {
                for (ShapeChild shape : shapes) {
                    shape.quaternion.copy(visualObject.quaternion);
                }
            }

            if (visualObject instanceof Bone) {
                // The bone's rotation is local. We need to correctly transform its rotation from the visual object world.
                Transform.worldQuaternionToLocal(visualObject.getParent().quaternion, visualObject.quaternion);
            }
        }
    }

    public boolean isHover() {
        return hover;
    }

    /**
     * Sets whether the engine settles at the rotation velocity needed to hold the vehicle
     * against gravity when no throttle is applied.
     *
     * @param hover Whether the vehicle is in hover.
     */
    public void setHover(boolean hover) {
        this.hover = hover;
    }

    public boolean isUseThrottle() {
        return useThrottle;
    }

    /**
     * Sets whether the power of the engine depends on the throttle.
     *
     * @param useThrottle Whether to use throttle.
     */
    public void setUseThrottle(boolean useThrottle) {
        this.useThrottle = useThrottle;
    }

    public Body getVehicleBody() {
        return vehicleBody;
    }

    public void setVehicleBody(Body vehicleBody) {
        this.vehicleBody = vehicleBody;
    }

    /**
     * This returns 0 without a body, when unpowered, or when maxRotationVelocity or engineForce is
     * not positive. That also keeps engineForce out of the divisor when it is 0. Mass 2, gravity
     * 10, max 0.7 and force 20 give 14 / 40 = 0.35.
     */
    private float calculateHoverRotationVelocity() {
        if (vehicleBody == null) {
            return 0;
        }
        World world = vehicleBody.getWorld();
        return (powered && maxRotationVelocity > 0 && engineForce > 0) ? (vehicleBody.getMass() * world.getGravityLength() * maxRotationVelocity) / (engineForce * 2) : 0;
    }

    protected void updateRotation(float delta, float throttle) {
        // The previous rotation is stored before any change, so updateVisualObject can interpolate
        // from it.
        previousRotation = rotation;
        // With hover on and no throttle in use, the speed eases toward the rate that holds the
        // vehicle against gravity.
        if (hover && (!useThrottle || throttle <= 0)) {
            float targetVelocity = powered ? calculateHoverRotationVelocity() : 0;
            rotationVelocity = Mathf.lerp(rotationVelocity, targetVelocity, rotationChangeSpeed * delta);
        }
        // Otherwise, with positive throttle, or with throttle ignored, the speed eases toward
        // maxRotationVelocity scaled by the throttle. Each call covers rotationChangeSpeed * delta
        // of the gap, e.g. 0.4 / 60.
        if (useThrottle ? throttle > 0 : !hover) {
            float targetVelocity = powered ? maxRotationVelocity : 0;
            rotationVelocity = Mathf.lerp(rotationVelocity, targetVelocity * (useThrottle ? throttle : 1), rotationChangeSpeed * delta);
        }
        // The rotation grows by the velocity once per call, without delta, so its rate per second
        // depends on how often this runs.
        rotation += rotationVelocity;
    }

    /**
     * Calculates the rotation factor of the engine based on the maximum rotation
     * velocity and current rotation velocity.
     *
     * @return A rotation factor of at most 1.
     */
    public float getRotationFactor() {
        float relativeAngularVelocity = 0;
        if (powered && maxRotationVelocity > 0) {
            // The ratio is capped at 1 but not floored, so a negative rotation velocity gives a
            // negative factor. An unpowered engine gives 0.
            relativeAngularVelocity = Math.min(1, rotationVelocity / maxRotationVelocity);
        }
        return relativeAngularVelocity;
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
        this.visualObject = visualObject;
    }

    public Vector3 getForwardAxis() {
        return forwardAxis;
    }

    public void setForwardAxis(Vector3 forwardAxis) {
        this.forwardAxis = forwardAxis;
    }
}
