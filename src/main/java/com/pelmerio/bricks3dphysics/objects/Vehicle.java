package com.pelmerio.bricks3dphysics.objects;

import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Plane;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.World;
import com.pelmerio.bricks3dphysics.core.QuaternionPool;
import com.pelmerio.bricks3dphysics.core.Vector3Pool;

import java.util.ArrayList;

/**
 * Represents a physics body that simulates the features of a vehicle.
 */
public class Vehicle {

    private float centerOfMassOffsetY;

    protected float currentSpeed;
    protected float maxSpeed;
    protected World world;
    protected final ArrayList<VehicleWheel> wheels = new ArrayList<>();
    protected final ArrayList<VehicleEngine> engines = new ArrayList<>();
    protected Vector3 rightAxis = Vector3.right;
    protected Vector3 upAxis = Vector3.up;
    protected Vector3 forwardAxis = Vector3.forward;
    private boolean wheelsChanged = false;
    protected boolean sliding = false;
    private byte gravityMultiplier = 1;

    protected final Body body = new Body() {
        @Override
        public void onPreStep(float delta, Vector3 gravity) {
            // The vehicle step runs before the base pre-step, so the forces it applies count in
            // this step.
            Vehicle.this.step(delta);
            // Scaled gravity goes into a pooled vector, so the world's gravity vector is left
            // unchanged.
            if (gravityMultiplier != 1) {
                Vector3 localGravity = Vector3Pool.get();
                gravity.multiply(gravityMultiplier, localGravity);
                super.onPreStep(delta, localGravity);
                Vector3Pool.free(localGravity);
            } else {
                super.onPreStep(delta, gravity);
            }
        }

        @Override
        public void onPostStep(float delta, float linearDamping, float angularDamping) {
            // The speed is clamped after damping, so the cap applies to the final velocity of the
            // step.
            super.onPostStep(delta, linearDamping, angularDamping);
            Vehicle.this.clampVelocity();
        }

        @Override
        public void updateVisualObject(float alpha) {
            super.updateVisualObject(alpha);
            Vehicle.this.onUpdateVisualObject(alpha);
        }
    };

    private void clampVelocity() {
        if (maxSpeed > 0) {
            // Comparing squared lengths avoids a square root. A maxSpeed of 20 limits the squared
            // speed to 400. A maxSpeed of 0 or less turns the cap off.
            float speed = body.linearVelocity.lengthSq();
            if (speed > maxSpeed * maxSpeed) {
                body.linearVelocity.setLength(maxSpeed);
            }
        }
    }

    public void addToWorld(World world) {
        this.world = world;
        world.addBody(body);
    }

    /**
     * Sets the maximum speed allowed for the vehicle.
     *
     * @param maxSpeed Maximum speed in metres per second.
     */
    public void setMaxSpeed(float maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    /**
     * Gets the current speed at which the vehicle is travelling in metres per second.
     * The value is positive if it is travelling forward and negative if it is
     * travelling in reverse. It is approximately zero if it is stationary.
     *
     * @return The current speed in metres per second.
     */
    public float getCurrentSpeed() {
        return currentSpeed;
    }

    /**
     * Gets the current speed expressed in kilometres per hour.
     *
     * @return The current speed in kilometres per hour.
     */
    public float getCurrentSpeedKmh() {
        return currentSpeed * 3.6f;
    }

    /**
     * Gets the current speed expressed in miles per hour.
     *
     * @return The current speed in miles per hour.
     */
    public float getCurrentSpeedMph() {
        return currentSpeed * 2.237f;
    }

    /**
     * Gets the current speed expressed in knots.
     *
     * @return The current speed in knots.
     */
    public float getCurrentSpeedKts() {
        return currentSpeed * 1.94384f;
    }

    public World getWorld() {
        return world;
    }

    public Body getBody() {
        return body;
    }

    public void addWheel(VehicleWheel wheel) {
        wheels.add(wheel);
        wheelsChanged = true;
    }

    public void removeWheel(VehicleWheel wheel) {
        wheels.remove(wheel);
        wheelsChanged = true;
    }

    public ArrayList<VehicleWheel> getWheels() {
        return wheels;
    }

    public ArrayList<VehicleEngine> getEngines() {
        return engines;
    }

    /**
     * The wheel classification is derived from positions. It is rerun lazily from step() after any
     * wheel is added or removed.
     */
    public void setupWheels() {
        Plane plane = new Plane();
        // The plane passes through the body position with the world forward axis as its normal, so
        // distanceToPoint gives how far forward each wheel sits.
        plane.normal.copy(forwardAxis).applyQuaternion(body.quaternion);
        plane.constant = -body.position.dot(plane.normal);

        float maxDistance = -Float.MAX_VALUE;
        float maxRadius = -Float.MAX_VALUE;
        for (VehicleWheel wheel : wheels) {
            wheel.updateTransform();
            maxDistance = Math.max(maxDistance, plane.distanceToPoint(wheel.position));
            maxRadius = Math.max(maxRadius, wheel.radius);
        }

        for (VehicleWheel wheel : wheels) {
            // A wheel is front when it lies within one largest radius of the foremost wheel. With
            // wheels at +1.5 and -1.5 and radius 0.4, the threshold is 1.1, so only the +1.5
            // wheels qualify.
            wheel.front = plane.distanceToPoint(wheel.position) > maxDistance - maxRadius;
        }
    }

    public void addEngine(VehicleEngine engine) {
        engine.setVehicleBody(body);
        engines.add(engine);
    }

    public void removeEngine(VehicleEngine engine) {
        engine.setVehicleBody(null);
        engines.remove(engine);
    }

    protected void step(float delta) {
        if (wheelsChanged) {
            setupWheels();
            wheelsChanged = false;
        }

        Vector3 forward = Vector3Pool.get();
        // The speed is signed by the direction of travel: it is negative when the velocity points
        // against the world forward axis.
        currentSpeed = body.linearVelocity.length();
        forward.copy(forwardAxis).applyQuaternion(body.quaternion);
        if (forward.dot(body.linearVelocity) < 0) {
            // The vehicle is going backward.
            currentSpeed *= -1;
        }

        for (VehicleWheel wheel : wheels) {
            wheel.update(delta);
        }

        Vector3Pool.free(forward);
    }

    protected Vector3 getCenterOfMassPosition(Vector3 result) {
        // The offset is taken along the local up axis and moved into world space by the body pose.
        // A zero offset uses the body position directly.
        if (centerOfMassOffsetY != 0) {
            upAxis.multiply(centerOfMassOffsetY, result);
            result.transform(body.position, body.quaternion);
        } else {
            result.copy(body.position);
        }
        return result;
    }

    protected void onUpdateVisualObject(float alpha) {
        for (VehicleWheel wheel : wheels) {
            wheel.updateVisualObject(alpha);
        }
    }

    public float getCenterOfMassOffsetY() {
        return centerOfMassOffsetY;
    }

    /**
     * Sets the offset to the centre of mass along the up axis. Negative values move the
     * centre of mass slightly below the centre of the rigid body, increasing the stability of the vehicle.
     *
     * @param centerOfMassOffsetY Offset of the centre of mass along the up axis.
     */
    public void setCenterOfMassOffsetY(float centerOfMassOffsetY) {
        this.centerOfMassOffsetY = centerOfMassOffsetY;
    }

    public Vector3 getRightAxis() {
        return rightAxis;
    }

    /**
     * Sets the right local axis of this vehicle.
     *
     * @param rightAxis Right local axis of this vehicle.
     */
    public void setRightAxis(Vector3 rightAxis) {
        this.rightAxis = rightAxis;
    }

    public Vector3 getUpAxis() {
        return upAxis;
    }

    /**
     * Sets the up local axis of this vehicle.
     *
     * @param upAxis Up local axis of this vehicle.
     */
    public void setUpAxis(Vector3 upAxis) {
        this.upAxis = upAxis;
    }

    public Vector3 getForwardAxis() {
        return forwardAxis;
    }

    /**
     * Sets the forward local axis of this vehicle.
     *
     * @param forwardAxis Forward local axis of this vehicle.
     */
    public void setForwardAxis(Vector3 forwardAxis) {
        this.forwardAxis = forwardAxis;
    }

    public boolean isSliding() {
        return sliding;
    }

    /**
     * Gets gravity multiplier on this vehicle.
     *
     * @return A gravity multiplier on this vehicle.
     */
    public byte getGravityMultiplier() {
        return gravityMultiplier;
    }

    /**
     * Sets gravity multiplier on this vehicle.
     *
     * @param gravityMultiplier A gravity multiplier on this vehicle.
     */
    public void setGravityMultiplier(int gravityMultiplier) {
        // The value is narrowed to a byte, so only -128 to 127 keep their value.
        this.gravityMultiplier = (byte) gravityMultiplier;
    }

    protected void calculateSlipForces(VehicleWheel wheel, Vector3 centerOfMassPosition, float forceMagnitude, float delta) {
        Vector3 forceWorldSide = Vector3Pool.get();
        Vector3 forceWorldForward = Vector3Pool.get();
        Vector3 relativeVelocity = Vector3Pool.get();
        Quaternion wheelQuaternion = QuaternionPool.get();
        wheel.getWorldQuaternion(wheelQuaternion);
        // The wheel's right axis loses its component along the contact normal, so the side force
        // lies in the contact plane. The forward direction is then normal × side.
        forceWorldSide.copy(wheel.rightAxis).applyQuaternion(wheelQuaternion);
        forceWorldSide
                .multiplyAdd(
                        -forceWorldSide.dot(wheel.raycastHit.normal),
                        wheel.raycastHit.normal)
                .normalize();
        wheel.raycastHit.normal.cross(forceWorldSide, forceWorldForward).normalize();

        body.getVelocityAtWorldPoint(wheel.raycastHit.point, relativeVelocity);

        // This is 1 / (sum of inverse masses), the combined mass of the pair, not an inverse mass.
        float invMass = 1 / (body.getInvMass() + wheel.raycastHit.object.getInvMass());

        wheel.skidFactor = 1;

        float freeSlipRatio = 0.2f;
        // A delta of 1/60 gives a margin speed of 0.2 * 60 = 12. That scales the
        // velocity-cancelling forces up as the step shortens.
        float marginSpeed = freeSlipRatio / delta;

        if (wheel.brakeForce > 0) {
            // The brake force opposes the forward velocity at the contact and is clamped to
            // ±brakeForce, then added to the drive force.
            float dot = -forceWorldForward.dot(relativeVelocity) * invMass * marginSpeed;
            float forwardResultAux = Mathf.clamp(dot, -wheel.brakeForce, wheel.brakeForce);
            forceMagnitude += forwardResultAux;
        }

        float sideClippedResult = 0;

        if (wheel.frictionSlip > 0) {
            float finalFriction = Math.abs(wheel.frictionSlip * body.world.getGravityLength() * invMass);
            float dot = -forceWorldSide.dot(relativeVelocity) * invMass * marginSpeed;
            // Half the drive force and the side correction are combined. If they exceed the
            // friction limit, the wheel slides and skidFactor is the fraction allowed. For
            // example, a limit of 100 against 125 gives 0.8.
            float sideResult = (float) Math.hypot(0.5f * forceMagnitude, dot);
            if (sideResult > finalFriction) {
                sliding = true;
                wheel.skidFactor *= finalFriction / sideResult;
            }
            sideClippedResult = dot;
        }

        // Both forces are scaled by skidFactor, but only when a side force exists and the wheel
        // slid.
        if (sideClippedResult != 0 && wheel.skidFactor < 1) {
            forceMagnitude *= wheel.skidFactor;
            sideClippedResult *= wheel.skidFactor;
        }

        // From here on, relativeVelocity's storage holds the contact point relative to the centre
        // of mass. The velocity it held is no longer valid.
        Vector3 relativePosition = wheel.raycastHit.point.sub(centerOfMassPosition, relativeVelocity);

        // Apply main force.
        if (forceMagnitude != 0) {
            body.applyForce(
                    forceWorldForward.multiply(forceMagnitude),
                    relativePosition);
        }

        // Apply slip force.
        if (sideClippedResult != 0) {
            // Scale the height of the application point by the roll influence.
            Transform.worldDirectionToLocal(
                    body.quaternion,
                    relativePosition,
                    relativePosition);
            // A rollInfluence of 0 moves the side force to the centre-of-mass height in local
            // space, which removes its rolling torque. A value of 1 keeps the true contact height.
            relativePosition.y *= wheel.rollInfluence;
            relativePosition.applyQuaternion(body.quaternion);
            body.applyForce(forceWorldSide.multiply(sideClippedResult), relativePosition);
        }

        Vector3Pool.free(forceWorldSide)
                .free(forceWorldForward)
                .free(relativeVelocity);
        QuaternionPool.free(wheelQuaternion);
    }
}
