package com.pelmerio.bricks3dphysics.objects;

import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.core.Vector3Pool;

/**
 * Represents a physics body that simulates the characteristics of a vehicle
 * that travels over lands, such as a car or motorcycle.
 *
 * @see Vehicle
 */
public class LandVehicle extends Vehicle {

    private float accelerationInput;
    private float steeringInput;
    private float acceleration;
    private float maxSteering = Mathf.toRadians(30);
    private float steeringChangeSpeed = 4.2f;
    private float accelerationChangeSpeed = 1.2f;
    private float autoLevelForce;

    public LandVehicle() {
        super();
        this.body.setLinearDamping(0.3f);
        this.body.setAngularDamping(0.1f);
    }

    public float getAccelerationInput() {
        return accelerationInput;
    }

    /**
     * Sets user input for the engine acceleration.
     *
     * @param value Positive value causes forward engine acceleration while negative value causes backward engine acceleration.
     *              The value must be between -1 and +1.
     */
    public void setAccelerationInput(float value) {
        accelerationInput = Mathf.clamp(value, -1, 1);
    }

    public float getSteeringInput() {
        return Mathf.clamp(steeringInput, -1, 1);
    }

    /**
     * Sets user input for the front wheels steering.
     *
     * @param value Negative value turn the wheels to the left while positive value turn the wheel to the right.
     *              The value must be between -1 and +1.
     */
    public void setSteeringInput(float value) {
        steeringInput = Mathf.clamp(value, -1, 1);
    }

    public float getMaxSteering() {
        return maxSteering;
    }

    /**
     * Sets the maximum steering angle that the wheels can turn in radians.
     *
     * @param maxSteering Turning angle of the wheels in radians.
     */
    public void setMaxSteering(float maxSteering) {
        this.maxSteering = maxSteering;
    }

    public float getSteeringChangeSpeed() {
        return steeringChangeSpeed;
    }

    /**
     * Set the action speed of interpolation between the actual wheel steering
     * angle and the wheel steering angle required by the player input.
     *
     * @param speed The action speed of the interpolation.
     */
    public void setSteeringChangeSpeed(float speed) {
        this.steeringChangeSpeed = speed;
    }

    public float getAccelerationChangeSpeed() {
        return accelerationChangeSpeed;
    }

    public void setAccelerationChangeSpeed(float accelerationChangeSpeed) {
        this.accelerationChangeSpeed = accelerationChangeSpeed;
    }

    /**
     * A nonzero input eases the acceleration toward it. A zero input, or a change speed of 0 or
     * less, sets it at once, so releasing the input stops the drive force immediately.
     */
    private void calculateFriction(float delta) {
        float acceleration = accelerationInput;
        if (acceleration != 0 && accelerationChangeSpeed > 0) {
            this.acceleration = Mathf.lerp(this.acceleration, acceleration, accelerationChangeSpeed * delta);
        } else {
            this.acceleration = acceleration;
        }

        Vector3 centerOfMassPosition = getCenterOfMassPosition(Vector3Pool.get());
        sliding = false;

        for (VehicleWheel wheel : wheels) {
            if (wheel.front && wheel.steeringEnabled) {
                // Only front wheels with steering enabled turn. Each step covers
                // steeringChangeSpeed * delta of the remaining gap, e.g. 4.2 / 60 = 0.07.
                float steeringAngle = steeringInput * maxSteering;
                wheel.steering = Mathf.lerp(wheel.steering, steeringAngle, steeringChangeSpeed * delta);
            }
            // Only wheels that are on the ground receive drive, brake and side forces.
            if (wheel.isOnGround()) {
                calculateSlipForces(wheel, centerOfMassPosition, wheel.engineForce * this.acceleration, delta);
            }
        }

        Vector3Pool.free(centerOfMassPosition);
    }

    public float getAutoLevelForce() {
        return autoLevelForce;
    }

    public void setAutoLevelForce(float autoLevelForce) {
        this.autoLevelForce = autoLevelForce;
        // This replaces any angular damping set earlier, including the constructor's 0.1.
        body.setAngularDamping(autoLevelForce > 0 ? 0.9f : 0.1f); // Increase angular damping.
    }

    @Override
    protected void step(float delta) {
        // The base step runs first, so the wheel setup and per-wheel updates are in place before
        // the forces are computed.
        super.step(delta);
        if (autoLevelForce > 0) {
            autoLevel();
        }
        calculateFriction(delta);
    }

    private void autoLevel() {
        float rollAngle = calculateRollAngle();
        // No correction is made beyond 25 degrees of roll.
        if (Math.abs(Mathf.toDegrees(rollAngle)) > 25) {
            return;
        }

        float gravityLength = body.world.getGravityLength();
        // The torque about the world forward axis grows with sin(roll) * gravity * mass *
        // autoLevelForce. For 10 degrees, g 9.8, mass 1000 and a factor of 1, that is about 0.174
        // * 9800 = 1700.
        float rollRight = (float) Math.sin(rollAngle);

        Vector3 autoLevelForce = Vector3Pool.get();
        autoLevelForce.copy(forwardAxis).applyQuaternion(body.quaternion);
        autoLevelForce.multiply(rollRight * gravityLength * body.getMass() * this.autoLevelForce);

        body.applyTorque(autoLevelForce);

        Vector3Pool.free(autoLevelForce);
    }

    private float calculateRollAngle() {
        Vector3 globalTorqueAxis = Vector3Pool.get();
        Vector3 torqueAxis = Vector3Pool.get();

        // Forward is flattened onto the horizontal plane and crossed with up to get a horizontal
        // sideways axis. Its local y component measures the tilt, and atan turns that into the
        // roll angle.
        globalTorqueAxis.copy(forwardAxis).applyQuaternion(body.quaternion);
        globalTorqueAxis.y = 0;
        torqueAxis.crossVectors(upAxis, globalTorqueAxis);

        Transform.worldDirectionToLocal(body.quaternion, torqueAxis);
        float angle = (float) Math.atan(torqueAxis.y);

        Vector3Pool.free(globalTorqueAxis).free(torqueAxis);

        return angle;
    }
}
