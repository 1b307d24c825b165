package com.pelmerio.bricks3dphysics.objects;

import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.core.QuaternionPool;
import com.pelmerio.bricks3dphysics.core.Vector3Pool;

/**
 * Each step updates the angles, forward speed and throttle, then runs auto-level, drag, linear
 * forces and torque, in that order.
 */
public class AerialVehicle extends Vehicle {

    private float throttleInput; // Input from -1 to 1 to determine the direction and the amount of force.
    private float pitchInput; // Input from -1 to 1 to determine the direction and the amount of force.
    private float rollInput; // Input from -1 to 1 to determine the direction and the amount of force.
    private float yawInput; // Input from -1 to 1 to determine the direction and the amount of force.

    private float torqueForce;
    private float autoLevelFactor;
    private float pitchFactor;
    private float yawFactor;
    private float rollFactor;
    private float bankedTurnFactor;
    private float throttleChangeSpeed;
    private float wingArea;

    private float throttle;

    private byte maxPitchDegrees;
    private byte maxRollDegrees;

    private float dragChangeFactor;
    private float stallRotationSpeed;

    private float pitchAngle;
    private float rollAngle;

    private float maxTorqueForce;
    private float bankedTurnAmount;
    private float forwardSpeed;

    private static final RaycastHit<Body> raycastHit = new RaycastHit<>();

    public AerialVehicle() {
        throttleInput = 0;
        pitchInput = 0;
        rollInput = 0;
        yawInput = 0;
        torqueForce = 25;
        autoLevelFactor = 0.2f;
        pitchFactor = 1;
        yawFactor = 0.75f;
        rollFactor = 1;
        bankedTurnFactor = 0.5f;
        throttleChangeSpeed = 0.4f;
        wingArea = 0;
        throttle = 0;
        maxPitchDegrees = 0;
        maxRollDegrees = 0;
        dragChangeFactor = 0.00015f;
        stallRotationSpeed = 1000f;
        pitchAngle = 0;
        rollAngle = 0;
        maxTorqueForce = Float.MAX_VALUE;
        body.setLinearDamping(0.4f);
        body.setAngularDamping(0.9f);
    }

    /**
     * Gets the maximum amount of torque force that can be applied to the vehicle.
     */
    public float getMaxTorqueForce() {
        return maxTorqueForce;
    }

    /**
     * Sets the maximum amount of torque force that can be applied to the vehicle.
     */
    public void setMaxTorqueForce(float maxTorqueForce) {
        this.maxTorqueForce = maxTorqueForce;
    }

    public float getWingArea() {
        return wingArea;
    }

    public void setWingArea(float wingArea) {
        this.wingArea = wingArea;
    }

    public float getTorqueForce() {
        return torqueForce;
    }

    public void setTorqueForce(float torqueForce) {
        this.torqueForce = torqueForce;
    }

    public float getAutoLevelFactor() {
        return autoLevelFactor;
    }

    public void setAutoLevelFactor(float autoLevelFactor) {
        this.autoLevelFactor = autoLevelFactor;
    }

    public float getPitchFactor() {
        return pitchFactor;
    }

    public void setPitchFactor(float pitchFactor) {
        this.pitchFactor = pitchFactor;
    }

    public float getStallRotationSpeed() {
        return stallRotationSpeed;
    }

    public void setStallRotationSpeed(float stallRotationSpeed) {
        this.stallRotationSpeed = stallRotationSpeed;
    }

    public float getYawFactor() {
        return yawFactor;
    }

    public void setYawFactor(float yawFactor) {
        this.yawFactor = yawFactor;
    }

    public float getRollFactor() {
        return rollFactor;
    }

    public void setRollFactor(float rollFactor) {
        this.rollFactor = rollFactor;
    }

    public float getBankedTurnFactor() {
        return bankedTurnFactor;
    }

    /**
     * Sets the factor that determines how much the aerial vehicle will bank while turning.
     *
     * @param bankedTurnFactor the banked turn factor.
     */
    public void setBankedTurnFactor(float bankedTurnFactor) {
        this.bankedTurnFactor = bankedTurnFactor;
    }

    /**
     * Gets the maximum pitch degrees of auto leveling.
     */
    public byte getMaxPitchDegrees() {
        return maxPitchDegrees;
    }

    /**
     * (Default) = 0
     */
    public void setMaxPitchDegrees(int maxPitchDegrees) {
        // Values above 127 wrap, so 200 is stored as -56. autoLevel and the hover pitch factor
        // treat that as no limit.
        this.maxPitchDegrees = (byte) maxPitchDegrees;
    }

    public byte getMaxRollDegrees() {
        return maxRollDegrees;
    }

    /**
     * (Default) = 0
     */
    public void setMaxRollDegrees(int maxRollDegrees) {
        // Values above 127 wrap to negative, which autoLevel treats as no limit.
        this.maxRollDegrees = (byte) maxRollDegrees;
    }

    public float getThrottleInput() {
        return throttleInput;
    }

    public void setThrottleInput(float throttleInput) {
        this.throttleInput = Mathf.clamp(throttleInput, -1.0f, 1.0f);
    }

    public float getThrottle() {
        return throttle;
    }

    public float getPitchInput() {
        return pitchInput;
    }

    public void setPitchInput(float pitchInput) {
        this.pitchInput = Mathf.clamp(pitchInput, -1.0f, 1.0f);
    }

    public float getRollInput() {
        return rollInput;
    }

    public void setRollInput(float rollInput) {
        this.rollInput = Mathf.clamp(rollInput, -1.0f, 1.0f);
    }

    public float getYawInput() {
        return yawInput;
    }

    public void setYawInput(float yawInput) {
        this.yawInput = Mathf.clamp(yawInput, -1.0f, 1.0f);
    }

    /**
     * Gets the altitude.
     */
    public float getAltitude() {
        // Vertical position, clamped so anything below y = 0 reports 0.
        return Math.max(0, body.position.y);
    }

    /**
     * Gets the altitude in feet.
     */
    public float getAltitudeFt() {
        // Metres to feet; 100 gives about 328.08.
        return getAltitude() * 3.28084f;
    }

    public boolean isOnGround() {
        boolean onGround;
        // With wheels, ground contact comes only from the wheels. The ray is cast only for
        // vehicles without wheels.
        if (!wheels.isEmpty()) {
            onGround = false;
            for (VehicleWheel wheel : wheels) {
                if (wheel.isOnGround()) {
                    onGround = true;
                    break;
                }
            }
        } else {
            Vector3 localNormal = Vector3Pool.get();
            // End point of the ground ray, 0.01 past half the bounding-box height along the body's
            // down direction, in world space. A box 2 units tall gives an offset of -1.01.
            localNormal.set(0, -(body.aabb.max.y - body.aabb.min.y) * 0.5f - 0.01f, 0)
                    .transform(body.position, body.quaternion);
            // raycastHit is static and shared by every instance. The reset, the cast, the read of
            // hasHit, and the setting and unsetting of layer 27 all stay inside the lock.
            synchronized (raycastHit) {
                // temporarily set layer 27 on the body while casting the ray
                body.layers.set(27);
                raycastHit.reset();
                body.world.raycast(body.position, localNormal, raycastHit);
                body.layers.unset(27);
                onGround = raycastHit.hasHit;
            }
            Vector3Pool.free(localNormal);
        }
        return onGround;
    }

    /**
     * Rewrites the stored roll and pitch inputs in place, so the getters return the adjusted
     * values and the next step starts from them unless the caller sets them again. Needs rollAngle
     * and pitchAngle from the current step.
     */
    private void autoLevel() {
        if (maxRollDegrees > 0) {
            // Scales roll input down as roll nears the limit. With a 30 degree limit and 15
            // degrees of roll the factor is 0.5. Past the limit the factor turns negative and
            // reverses the input.
            rollInput *= Math.min(1, 1f - Math.abs(rollAngle) / Mathf.toRadians(maxRollDegrees));
        }

        if (maxPitchDegrees > 0) {
            // A positive limit scales pitch input down as pitch nears the limit. The factor is
            // 1 - |pitch| / limit, capped at 1, and turns negative
            // once pitch passes the limit.
            pitchInput *= Math.min(1, 1f - Math.abs(pitchAngle) / Mathf.toRadians(maxPitchDegrees));
        }

        bankedTurnAmount = (float) Math.sin(rollAngle);

        // if there's no roll/pitch input then auto level.
        if (Mathf.isAlmostZero(rollInput)) {
            rollInput = -rollAngle * autoLevelFactor; // auto level roll.
        }

        if (Mathf.isAlmostZero(pitchInput)) {
            pitchInput = -pitchAngle * autoLevelFactor; // auto level pitch.
            // Adds nose-down input that grows with the square of sin(roll). At 90 degrees of roll
            // with factor 0.2 this subtracts 1 * 0.2 * 2.5 = 0.5.
            pitchInput -= Math.abs(bankedTurnAmount * bankedTurnAmount * autoLevelFactor * 2.5f);
        }

        // The auto-level terms grow with angle and factor and have no bound of their own, so both
        // inputs are clamped back to -1..1 here.
        rollInput = Mathf.clamp(rollInput, -1, 1);
        pitchInput = Mathf.clamp(pitchInput, -1, 1);
    }

    private void calculateTorque() {
        float torque = torqueForce * body.getMass();
        float yawTorque = bankedTurnAmount * torque * forwardSpeed;
        // Math.min bounds only from above, so negative yaw torque from a negative bank passes
        // unchanged.
        yawTorque = Math.min(maxTorqueForce, yawTorque);

        float totalEngineRotation = 0;
        int hoverEngines = 0;
        for (VehicleEngine engine : engines) {
            if (engine.isHover()) {
                totalEngineRotation += engine.rotationVelocity;
                hoverEngines++;
            }
        }

        if (hoverEngines > 0) {
            // scale the torque by the average rotation of the hover engines.
            torque *= (totalEngineRotation / hoverEngines);
        }

        if (wingArea > 0) {
            // With wings, torque scales with forward speed, so there is no control torque at zero
            // forward speed.
            torque *= forwardSpeed; // non-physically correct.
        }

        torque = Math.min(maxTorqueForce, torque);

        Vector3 worldAxis = Vector3Pool.get();

        worldAxis.copy(rightAxis).applyQuaternion(body.quaternion);
        body.applyTorque(pitchInput * torque * pitchFactor, worldAxis);

        worldAxis.copy(upAxis).applyQuaternion(body.quaternion);
        body.applyTorque(yawInput * torque * yawFactor + yawTorque * bankedTurnFactor, worldAxis);

        worldAxis.copy(forwardAxis).applyQuaternion(body.quaternion);
        body.applyTorque(-rollInput * torque * rollFactor, worldAxis);

        Vector3Pool.free(worldAxis);
    }

    private float getAngleOfAttack() {
        Vector3 worldRelativeForward = Vector3Pool.get();
        Vector3 localVelocityDirection = Vector3Pool.get();

        worldRelativeForward.copy(upAxis);

        // At zero forward speed the reference stays the plain up axis and is not rotated into the
        // velocity frame.
        if (forwardSpeed > 0) {
            // transform world relative forward axis into velocity relative space.
            Quaternion velocityQuaternion = QuaternionPool.get();
            worldRelativeForward.applyQuaternion(velocityQuaternion.lookAt(body.linearVelocity));
            QuaternionPool.free(velocityQuaternion);
        }

        // retrieve the direction of the vehicle's nose.
        localVelocityDirection.copy(forwardAxis).applyQuaternion(body.quaternion);

        //calculate the local relative dot product of the forward vector and the vehicle's facing.
        float dp = localVelocityDirection.dot(worldRelativeForward);

        // asin needs dp within -1..1; a value outside gives NaN. The result is converted to
        // degrees to match the thresholds in getLiftCoefficient.
        float angleOfAttack = (float) Math.asin(dp);

        //return as degrees
        angleOfAttack = Mathf.toDegrees(angleOfAttack);

        Vector3Pool.free(worldRelativeForward).free(localVelocityDirection);

        return angleOfAttack;
    }

    private void calculateStallRotation(float delta) {
        /*
         *	if an aircraft stalls then it will rotate toward it's downward fall direction.
         *	note that this is an approximation and isn't physically accurate.
         */
        if (forwardSpeed > stallRotationSpeed * 0.01f && !isOnGround()) {
            Vector3 localUpVector = Vector3Pool.get();
            Quaternion fallQuaternion = QuaternionPool.get();

            localUpVector.copy(upAxis).applyQuaternion(body.quaternion);
            fallQuaternion.lookAt(body.linearVelocity, localUpVector).normalize();

            // calculate the stall rotation amount, the faster the vehicle moves the slower the rotation.
            float temp = stallRotationSpeed / forwardSpeed;
            // At speed 10 the squared ratio is 10000, clamped to 0.5. Speed 2000 gives 0.25. Speed
            // 20000 gives 0.0025, raised to 0.01.
            float steepnessFactor = Mathf.clamp(temp * temp, 0.01f, 0.5f);

            // Rotates the body directly rather than through torque, by at most half of delta per
            // step.
            body.quaternion.slerp(fallQuaternion, delta * steepnessFactor);

            Vector3Pool.free(localUpVector);
            QuaternionPool.free(fallQuaternion);
        }
    }

    /**
     * Calculates and applies drag lift and thrust forces.
     */
    private void calculateLinearForces(float delta) {
        boolean onGround = isOnGround();
        Vector3 point = Vector3Pool.get();
        Vector3 newPoint = Vector3Pool.get();
        Vector3 vec = Vector3Pool.get();

        sliding = false;
        if (onGround) {
            Vector3 localCom = this.getCenterOfMassPosition(Vector3Pool.get());
            for (VehicleWheel wheel : wheels) {
                if (wheel.isOnGround()) {
                    calculateSlipForces(wheel, localCom, 0, delta);
                }
            }
            Vector3Pool.free(localCom);
        }

        for (VehicleEngine engine : engines) {
            engine.localPosition.transform(body.position, body.quaternion, newPoint);
            // The engine's offset from the body center in world orientation, where its force is
            // applied.
            newPoint.sub(body.position);

            float rotationFactor = engine.getRotationFactor();
            if (engine.hover) {
                float pitch = Math.max(0, pitchAngle);
                float force = engine.engineForce * 2.0f * rotationFactor;

                // apply aerial lift.
                force *= (throttleInput < 0) ? throttleInput : 1;

                // Shadows the field. It is 0 when level or nose down, rises to 1 at the pitch
                // limit, and is 1 when no limit is set.
                float pitchFactor = maxPitchDegrees > 0 ? Mathf.inverseLerp(0, Mathf.toRadians(maxPitchDegrees), pitch) : 1;
                float finalForce = force * pitchFactor;

                vec.copy(engine.forwardAxis).applyQuaternion(body.quaternion);
                body.applyForce(force, vec, newPoint);

                point.copy(forwardAxis).applyQuaternion(body.quaternion);
                point.add(vec).multiply(0.5f);
                // A second force through the center of mass, along half the sum of the nose and
                // engine axes, scaled by finalForce.
                body.applyForce(point.multiply(finalForce));
            } else {
                vec.copy(engine.forwardAxis).applyQuaternion(body.quaternion);
                // Reversing on the ground skips the rotation factor, so a throttle of -0.5 gives
                // -0.5 * engineForce.
                float force = engine.engineForce * ((throttle < 0 && onGround) ? throttle : throttle * rotationFactor);
                body.applyForce(vec.multiply(force), newPoint);
            }
        }
        // point is no longer needed; newPoint and vec are still used for lift.
        Vector3Pool.free(point);

        // apply body lift forces.
        if (wingArea > 0) {
            Vector3 direction = Vector3Pool.get();
            Quaternion velQuaternion = QuaternionPool.get();

            float attackAngle = getAngleOfAttack();

            // calculate a velocity quaternion for the aerodynamic with the local relative forward direction.
            velQuaternion.lookAt(body.linearVelocity);

            float cl = getLiftCoefficient(attackAngle);

            if (onGround) {
                cl += 0.25f;
            }

            direction.copy(rightAxis).applyQuaternion(body.quaternion);
            direction.crossVectors(body.linearVelocity, direction).normalize();
            float velocityMagnitude = forwardSpeed;
            // Lift = 0.5 * cl * air density (1.225 kg/m³ at sea level) * v² * wing area. With cl
            // 0.178, speed 50 and area 10 this is about 2726.
            float liftForce = 0.5f * cl * 1.225f * velocityMagnitude * velocityMagnitude * wingArea;
            // Speed and area are finite, so liftForce is NaN only when the angle of attack came
            // out NaN.
            if (!Float.isNaN(liftForce)) {
                vec.copy(direction).applyQuaternion(velQuaternion);
                body.applyForce(vec.multiply(liftForce));
            }

            Vector3Pool.free(direction);
            QuaternionPool.free(velQuaternion);
        }

        Vector3Pool.free(newPoint).free(vec);
    }

    /**
     * Controls how quickly drag is changed. The higher the value, the lower the max speed can be.
     */
    public float getDragChangeFactor() {
        return dragChangeFactor;
    }

    public void setDragChangeFactor(float dragChangeFactor) {
        this.dragChangeFactor = dragChangeFactor;
    }

    public float getThrottleChangeSpeed() {
        return throttleChangeSpeed;
    }

    /**
     * Sets how quickly the throttle input changes.
     */
    public void setThrottleChangeSpeed(float throttleChangeSpeed) {
        this.throttleChangeSpeed = throttleChangeSpeed;
    }

    /**
     * Gets the amount of lift coefficient at a particular angle of attack (AoA).
     */
    private static float getLiftCoefficient(float attackAngle) {
        float lift;
        float lc;
        // Rises linearly to a peak at 16 degrees, where 0.0889 * 16 + 0.178 ≈ 1.60. Both pieces
        // meet at about 1.60. The coefficient is 0.178 at 0 degrees, falls to zero at 32 degrees
        // and goes negative beyond.
        if (attackAngle < 16.0f) {
            lift = 0.0889f * attackAngle + 0.178f;
        } else {
            lift = -0.100f * attackAngle + 3.20f;
        }

        lc = lift;
        return lc;
    }

    /**
     * Gets the speed of the vehicle along its local forward axis.
     */
    public float getForwardSpeed() {
        return forwardSpeed;
    }

    @Override
    protected void onUpdateVisualObject(float alpha) {
        super.onUpdateVisualObject(alpha);
        for (VehicleEngine engine : engines) {
            engine.updateVisualObject(alpha);
        }
    }

    @Override
    protected void step(float delta) {
        super.step(delta);

        calculateRollAndPitchAngles();

        // get the velocity of the vehicle in its local perspective.
        Vector3 localVelocity = Vector3Pool.get();
        Transform.worldDirectionToLocal(body.quaternion, body.linearVelocity, localVelocity);
        // Backward motion counts as zero forward speed, which removes the speed-scaled torque and
        // lift.
        forwardSpeed = Math.max(0, localVelocity.z);

        // Each step moves throttle a fraction of the way toward the input. Speed 0.4 at delta 1/60
        // closes about 0.0067 of the gap. A speed of zero or less jumps straight to the input.
        throttle = (throttleChangeSpeed > 0) ? Mathf.lerp(throttle, throttleInput, throttleChangeSpeed * delta) : throttleInput;

        for (VehicleEngine engine : engines) {
            engine.updateRotation(delta, throttle);
        }

        // Must follow calculateRollAndPitchAngles. calculateTorque later uses the inputs and the
        // bankedTurnAmount left here.
        autoLevel();

        if (wingArea > 0) {
            // Damping rises with speed and has a floor of 0.01. Speed 100 with the default factor
            // gives 0.015.
            body.setLinearDamping(Math.max(0.01f, currentSpeed * dragChangeFactor));

            // pull the velocity of the vehicle toward its forward direction.
            if (currentSpeed > 0) {
                localVelocity.copy(forwardAxis).applyQuaternion(body.quaternion);
                // Blends velocity toward the nose direction at the current forward speed, by delta
                // each step. localVelocity is reused as scratch.
                body.linearVelocity.lerp(localVelocity.multiply(forwardSpeed), delta);
                calculateStallRotation(delta);
            }
        }

        Vector3Pool.free(localVelocity);

        calculateLinearForces(delta);

        // apply torque to vehicle for complete control.
        calculateTorque();
    }

    /**
     * Calculates the current pitch and roll values of the aerial vehicle in local space.
     */
    private void calculateRollAndPitchAngles() {
        // calculate the plane's pitch angle by getting the angle of the forward velocity and level velocity.
        Vector3 flatForward = Vector3Pool.get();
        Vector3 left = Vector3Pool.get();
        flatForward.copy(forwardAxis).applyQuaternion(body.quaternion);
        // With the nose straight up or down the flattened vector is zero, so both angles come out
        // 0.
        flatForward.y = 0;

        // get a vector to the left of the plane.
        left.crossVectors(upAxis, flatForward);

        // rotate the left vector into local space.
        Transform.worldDirectionToLocal(body.quaternion, left);

        // calculate the plane's local roll angle
        rollAngle = (float) Math.atan(left.y);

        // rotate this vector into local space.
        Transform.worldDirectionToLocal(body.quaternion, flatForward);
        pitchAngle = (float) Math.atan(flatForward.y);

        Vector3Pool.free(flatForward).free(left);
    }

    /**
     * Gets the pitch angle of the vehicle relative to the horizon, in radians.
     */
    public float getPitchAngle() {
        return pitchAngle;
    }

    /**
     * Gets the roll angle of the vehicle relative to the horizon, in radians.
     */
    public float getRollAngle() {
        return rollAngle;
    }

}
