package com.pelmerio.bricks3dphysics.core;

/**
 * Friction and restitution of a contact. The world holds a global one, and one can be set per
 * body pair, per shape child or per body.
 */
public class ContactMaterial {
    private float friction;
    private float restitution;

    public ContactMaterial() {
        this(0.3f, 0f);
    }

    public ContactMaterial(float friction, float restitution) {
        this.friction = friction;
        this.restitution = restitution;
    }

    public float getFriction() {
        return friction;
    }

    /**
     * Coulomb coefficient: the tangential impulse is bounded by friction times the normal impulse.
     * Zero or less disables friction.
     */
    public void setFriction(float friction) {
        this.friction = friction;
    }

    public float getRestitution() {
        return restitution;
    }

    /**
     * Fraction of the approaching normal speed given back as separating speed: 0 does not bounce,
     * 1 bounces fully.
     */
    public void setRestitution(float restitution) {
        this.restitution = restitution;
    }
}
