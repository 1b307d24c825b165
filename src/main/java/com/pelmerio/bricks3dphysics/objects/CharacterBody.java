package com.pelmerio.bricks3dphysics.objects;

import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.constraints.ContactConstraint;
import com.pelmerio.bricks3dphysics.core.ContactMaterial;
import com.pelmerio.bricks3dphysics.core.Vector3Pool;

import java.util.ArrayList;

/**
 * Represents a character body physics, controlled through move, turn and jump inputs.
 *
 * @see Body
 */
public class CharacterBody extends Body {
    private float jumpSpeed = 10;
    private float moveSpeed = 100;
    private float turnSpeed = 2.5f;
    private float fallSpeed = 55;
    private float maxSlope = Mathf.toRadians(45);

    private boolean requestJump = false;
    private boolean wasOnGround = false;

    private float moveInput = 0;
    private float turnInput = 0;

    private Vector3 upAxis = Vector3.up;
    private Vector3 forwardAxis = Vector3.forward;

    public CharacterBody() {
        // Zero friction and fixed rotation leave movement and facing to the velocity and
        // quaternion set in onPreStep. Contacts can neither drag the body nor tip it.
        contactMaterial = new ContactMaterial();
        contactMaterial.setFriction(0);
        fixedRotation = true;
    }

    @Override
    public void onPreStep(float delta, Vector3 gravity) {
        // The yaw about upAxis is read back, advanced and rebuilt, so the body only ever keeps a
        // rotation about upAxis. At full input the default 2.5 turns the body 2.5 radians per
        // second.
        float angle = quaternion.getAngle(upAxis);
        angle += turnSpeed * turnInput * delta;
        quaternion.setFromAxisAngle(upAxis, angle);

        // The forward axis is scaled and then rotated into world space, so movement follows the
        // current facing. With moveSpeed 100, full input and a delta of 1/60, about 1.67 is added
        // to the velocity each step.
        Vector3 force = Vector3Pool.get();
        forwardAxis.multiply(moveSpeed * moveInput * delta, force);
        force.applyQuaternion(quaternion);
        linearVelocity.add(force);
        Vector3Pool.free(force);

        // Latched before the jump is handled, and jump() reads it too, so a request made between
        // steps still sees this step's ground state.
        wasOnGround = isOnGround();

        // A jump replaces the vertical velocity instead of adding to it, and the request is used
        // up after one step.
        if (requestJump) {
            linearVelocity.y = jumpSpeed;
            requestJump = false;
        } else {
            // If the vertical speed is below one step of gravity, another gravity step is pulled
            // off. Otherwise the fall speed is only added while airborne.
            float vl = linearVelocity.y;
            float targetSpeed = -gravity.y * delta;
            if (Math.abs(vl) < Math.abs(targetSpeed)) {
                vl -= Math.abs(gravity.y * delta);
            } else if (!wasOnGround) {
                vl -= Math.abs(fallSpeed) * delta;
            }

            // Upward speed is capped at jumpSpeed.
            if (vl > 0 && vl > jumpSpeed) {
                vl = jumpSpeed;
            }
            if (vl < 0 && Math.abs(vl) > Math.abs(fallSpeed)) {
                vl = -Math.abs(fallSpeed);
            }
            linearVelocity.y = vl;
        }
    }

    @Override
    public void onPostStep(float delta, float linearDamping, float angularDamping) {
        // The damping passed in is ignored. Raising a fixed base to the power delta keeps the
        // decay per second the same whatever the step length.
        linearDamping = (float) Math.pow(0.0009999871253967285, delta);
        super.onPostStep(delta, linearDamping, angularDamping);
    }

    /**
     * Request the character to jump. The jump is only carried out if the body is on the ground.
     */
    public void jump() {
        // Either the latched or the current ground state allows the jump. The request is only
        // carried out on the next onPreStep.
        if (wasOnGround || isOnGround()) {
            requestJump = true;
        }
    }

    public boolean isOnGround() {
        try {
            // A contact counts as ground when the angle between its normal and upAxis is less than
            // maxSlope. For unit vectors at 45 degrees, the dot product must exceed about 0.707.
            float angleCos = (float) Math.cos(maxSlope);
            ArrayList<ContactConstraint> contactConstraints = world.narrowphase.getContactConstraints();
            for (int i = contactConstraints.size() - 1; i >= 0; i--) {
                ContactConstraint contactConstraint = contactConstraints.get(i);
                if (contactConstraint.bodyA == this || contactConstraint.bodyB == this) {
                    float dot = contactConstraint.normal.dot(upAxis);
                    // The normal is negated when this body is bodyA, so both orderings of the pair
                    // are measured the same way.
                    if (contactConstraint.bodyA == this) {
                        dot *= -1;
                    }
                    if (dot > angleCos) {
                        return true;
                    }
                }
            }
        } catch (NullPointerException e) {
        }
        return false;
    }

    /**
     * Gets the maximum slope the character can climb.
     *
     * @return The max slope angle in radians.
     */
    public float getMaxSlope() {
        return maxSlope;
    }

    /**
     * Sets the maximum slope the character can climb.
     *
     * @param maxSlope The max slope angle in radians.
     */
    public void setMaxSlope(float maxSlope) {
        this.maxSlope = maxSlope;
    }

    /**
     * Gets the move speed of the character.
     *
     * @return The move speed.
     */
    public float getMoveSpeed() {
        return moveSpeed;
    }

    /**
     * Sets the move speed of the character.
     *
     * @param moveSpeed The speed of moving the character.
     */
    public void setMoveSpeed(float moveSpeed) {
        this.moveSpeed = moveSpeed;
    }

    /**
     * Gets the vertical velocity of the jump speed.
     *
     * @return The speed of jumping character.
     */
    public float getJumpSpeed() {
        return jumpSpeed;
    }

    /**
     * Sets the vertical velocity of the jump speed.
     *
     * @param jumpSpeed The speed of jumping character.
     */
    public void setJumpSpeed(float jumpSpeed) {
        this.jumpSpeed = jumpSpeed;
    }

    /**
     * Gets the turn speed of the character.
     *
     * @return The turn speed.
     */
    public float getTurnSpeed() {
        return turnSpeed;
    }

    /**
     * Sets the turn speed of the character.
     *
     * @param turnSpeed The speed of turning character.
     */
    public void setTurnSpeed(float turnSpeed) {
        this.turnSpeed = turnSpeed;
    }

    /**
     * Gets the user input for moving the character. Positive values move the
     * character forward and negative values move the character backward.
     *
     * @return The user input for moving the character (-1 to +1).
     */
    public float getMoveInput() {
        return moveInput;
    }

    /**
     * Sets the user input for moving the character. Positive values move the
     * character forward and negative values move the character backward.
     *
     * @param input The user input for moving the character (-1 to +1).
     */
    public void setMoveInput(float input) {
        this.moveInput = Mathf.clamp(input, -1, 1);
    }

    /**
     * Gets the user input to turn the character around its up axis.
     *
     * @return The user input to turn the character (-1 to +1).
     */
    public float getTurnInput() {
        return turnInput;
    }

    /**
     * Sets the user input to turn the character around its up axis.
     *
     * @param input The user input to turn the character (-1 to +1).
     */
    public void setTurnInput(float input) {
        this.turnInput = Mathf.clamp(input, -1, 1);
    }

    /**
     * Gets the fall speed applied while the character is not on the ground.
     *
     * @return The fall speed.
     */
    public float getFallSpeed() {
        return fallSpeed;
    }

    /**
     * Sets the fall speed applied while the character is not on the ground.
     *
     * @param fallSpeed The fall speed.
     */
    public void setFallSpeed(float fallSpeed) {
        this.fallSpeed = fallSpeed;
    }

    /**
     * Stops the character directly.
     */
    public void stop() {
        linearVelocity.setZero();
        angularVelocity.setZero();
    }

    /**
     * Gets the local up axis of the character.
     *
     * @return The up axis of the character.
     */
    public Vector3 getUpAxis() {
        return upAxis;
    }

    /**
     * Sets the local up axis of the character.
     *
     * @param upAxis Up axis of the character.
     */
    public void setUpAxis(Vector3 upAxis) {
        this.upAxis = upAxis;
    }

    /**
     * Gets the local forward axis of the character.
     *
     * @return The forward axis of the character.
     */
    public Vector3 getForwardAxis() {
        return forwardAxis;
    }

    /**
     * Sets the local forward axis of the character.
     *
     * @param forwardAxis Forward axis of the character.
     */
    public void setForwardAxis(Vector3 forwardAxis) {
        this.forwardAxis = forwardAxis;
    }
}
