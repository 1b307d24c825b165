package com.pelmerio.bricks3dphysics.objects;

import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.WaterMesh;
import com.pelmerio.bricks3dphysics.core.Vector3Pool;

/**
 * A vehicle that floats and travels on water, such as a boat. Water lifts it in proportion to the
 * submerged share of its bounds, its engines push along their axes while in water, and steering
 * turns it like a rudder, more the faster it goes.
 *
 * @see Vehicle
 */
public class SeaVehicle extends Vehicle {
    private float throttleInput;
    private float steeringInput;
    private float throttle;
    private float throttleChangeSpeed = 0.8f;
    private float buoyancyForce = 1;
    private float steeringForce = 25;
    private WaterMesh waterMesh;

    public SeaVehicle() {
        super();
        body.setLinearDamping(0.3f);
        body.setAngularDamping(0.5f);
    }

    public float getThrottleInput() {
        return throttleInput;
    }

    /**
     * Sets the user input for the engines, from -1 (full reverse) to 1 (full ahead).
     */
    public void setThrottleInput(float throttleInput) {
        this.throttleInput = Mathf.clamp(throttleInput, -1, 1);
    }

    public float getSteeringInput() {
        return steeringInput;
    }

    /**
     * Sets the user input for steering: negative turns left, positive turns right.
     */
    public void setSteeringInput(float steeringInput) {
        this.steeringInput = Mathf.clamp(steeringInput, -1, 1);
    }

    public float getThrottle() {
        return throttle;
    }

    public void setThrottleChangeSpeed(float throttleChangeSpeed) {
        this.throttleChangeSpeed = throttleChangeSpeed;
    }

    public float getBuoyancyForce() {
        return buoyancyForce;
    }

    /**
     * Sets the lift of the fully submerged vehicle in multiples of its weight. With 3.5 it floats
     * with about 29% of its height under water.
     */
    public void setBuoyancyForce(float buoyancyForce) {
        this.buoyancyForce = buoyancyForce;
    }

    public float getSteeringForce() {
        return steeringForce;
    }

    /**
     * Sets the turning torque per unit of mass and of speed.
     */
    public void setSteeringForce(float steeringForce) {
        this.steeringForce = steeringForce;
    }

    public WaterMesh getWaterMesh() {
        return waterMesh;
    }

    /**
     * Sets the water whose height is the surface. Without one there is no buoyancy and the
     * engines push everywhere.
     */
    public void setWaterMesh(WaterMesh waterMesh) {
        this.waterMesh = waterMesh;
    }

    /**
     * The share of the body's bounds below the water surface, from 0 to 1.
     */
    public float getSubmergedFactor() {
        if (waterMesh == null) return 0;
        float height = Math.max(1e-6f, body.aabb.max.y - body.aabb.min.y);
        return Mathf.clamp01((waterMesh.position.y - body.aabb.min.y) / height);
    }

    @Override
    protected void step(float delta) {
        super.step(delta);
        throttle = throttleChangeSpeed > 0 ? Mathf.lerp(throttle, throttleInput, Math.min(1, throttleChangeSpeed * delta)) : throttleInput;

        float submerged = getSubmergedFactor();
        boolean inWater = waterMesh == null || submerged > 0;
        Vector3 centerOfMass = getCenterOfMassPosition(Vector3Pool.get());
        Vector3 arm = Vector3Pool.get();
        Vector3 direction = Vector3Pool.get();

        if (submerged > 0) {
            // Lift acts at the body origin, above the lowered centre of mass, so a tilt is pushed
            // back upright. The vertical drag keeps it from bobbing forever.
            float mass = body.getMass();
            float lift = buoyancyForce * submerged * mass * world.getGravityLength() - body.linearVelocity.y * mass * submerged;
            body.applyForce(lift, Vector3.up, arm.subVectors(body.position, centerOfMass));
        }

        for (VehicleEngine engine : engines) {
            engine.updateRotation(delta, throttle);
            if (!inWater || !engine.isPowered()) continue;
            engine.localPosition.transform(body.position, body.quaternion, arm).sub(centerOfMass);
            direction.copy(engine.getForwardAxis()).applyQuaternion(body.quaternion);
            body.applyForce(engine.getEngineForce() * throttle, direction, arm);
        }

        if (inWater && steeringInput != 0) {
            // Like a rudder: no turn at rest, and reversing turns the other way.
            direction.copy(upAxis).applyQuaternion(body.quaternion);
            body.applyTorque(steeringInput * steeringForce * body.getMass() * currentSpeed, direction);
        }

        Vector3Pool.free(centerOfMass).free(arm).free(direction);
    }

    @Override
    protected void onUpdateVisualObject(float alpha) {
        super.onUpdateVisualObject(alpha);
        for (VehicleEngine engine : engines) {
            engine.updateVisualObject(alpha);
        }
    }
}
