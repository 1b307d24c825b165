package com.pelmerio.bricks3dengine.particle;

import com.pelmerio.bricks3dengine.math.Vector3;

/**
 * Emits particles into its ParticleSystem. While alive it releases particleCount / maxAge
 * particles a second, times the active multiplier, or all of them spread over the duration when
 * one is set (a burst); after the duration it stops. Size, colour and opacity are given at up to
 * four points of a particle's life and interpolated between them. Positions, velocities and
 * accelerations are random around their values, by the spreads and distributions.
 */
public class ParticleEmitter {

    /**
     * BOX: spread around the value on each axis. SPHERE: on a sphere of the radius around the
     * position, moving and accelerating away from it by the x of velocity and acceleration. DISC:
     * on a horizontal disc around the position, its radius spread by positionSpread.x.
     */
    public enum Distribution {BOX, SPHERE, DISC}

    public final Vector3 position = new Vector3();
    public final Vector3 positionSpread = new Vector3();
    public final Vector3 velocity = new Vector3();
    public final Vector3 velocitySpread = new Vector3();
    public final Vector3 acceleration = new Vector3();

    Distribution positionDistribution = Distribution.BOX;
    Distribution velocityDistribution = Distribution.BOX;
    Distribution accelerationDistribution = Distribution.BOX;
    ParticleSystem.Sprite sprite = ParticleSystem.Sprite.CLOUD;
    float radius = 10;
    int particleCount = 100;
    float maxAge = 2;
    float duration;
    float activeMultiplier = 1;
    float sizeSpread;
    float angle;
    float angleSpread;
    final float[] sizes = {1, 1, 1, 1};
    final float[] opacities = {1, 1, 1, 1};
    final int[] colors = {0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF};
    private boolean alive = true;
    private Object tag;

    // Kept by the ParticleSystem: the first slot of this emitter's particles, the time since it
    // came alive, the fraction of a particle owed, the next slot to try and, for a triggered pool
    // emitter, when to stop.
    int offset;
    float age;
    float emitCarry;
    int nextSlot;
    float stopAge = -1;

    public void setPositionDistribution(Distribution distribution) {
        positionDistribution = distribution;
    }

    public void setAccelerationDistribution(Distribution distribution) {
        accelerationDistribution = distribution;
    }

    /**
     * Sets the distribution of positions, velocities and accelerations at once.
     */
    public void setDistribution(Distribution distribution) {
        positionDistribution = velocityDistribution = accelerationDistribution = distribution;
    }

    public void setSprite(ParticleSystem.Sprite sprite) {
        this.sprite = sprite;
    }

    /**
     * The radius of the SPHERE and DISC distributions (10 by default).
     */
    public void setRadius(float radius) {
        this.radius = radius;
    }

    /**
     * How many particles this emitter owns; set it before adding the emitter to a system.
     */
    public void setParticleCount(int particleCount) {
        this.particleCount = particleCount;
    }

    public float getMaxAge() {
        return maxAge;
    }

    /**
     * A particle's life in seconds.
     */
    public void setMaxAge(float maxAge) {
        this.maxAge = maxAge;
    }

    /**
     * Seconds of emission after coming alive; 0 (the default) emits until stopped.
     */
    public void setDuration(float duration) {
        this.duration = duration;
    }

    public void setActiveMultiplier(float activeMultiplier) {
        this.activeMultiplier = activeMultiplier;
    }

    public void setSize(float... sizes) {
        ParticleUtils.interpolateFloatArray(sizes.length == 1 ? new float[]{sizes[0], sizes[0]} : sizes, this.sizes);
    }

    /**
     * Each particle's sizes move by a random amount within this width.
     */
    public void setSizeSpread(float sizeSpread) {
        this.sizeSpread = sizeSpread;
    }

    /**
     * 0xRRGGBB colours over the life; alpha is ignored (see setOpacity).
     */
    public void setColor(int... colors) {
        ParticleUtils.interpolateColorArray(colors.length == 1 ? new int[]{colors[0], colors[0]} : colors, this.colors);
    }

    /**
     * Opacities over the life, kept to steps of 0.1.
     */
    public void setOpacity(float... opacities) {
        ParticleUtils.interpolateFloatArray(opacities.length == 1 ? new float[]{opacities[0], opacities[0]} : opacities, this.opacities);
    }

    /**
     * The sprite's rotation in radians.
     */
    public void setAngle(float angle) {
        this.angle = angle;
    }

    public void setAngleSpread(float angleSpread) {
        this.angleSpread = angleSpread;
    }

    public boolean isAlive() {
        return alive;
    }

    /**
     * Starts or stops the emission; starting restarts the duration. Particles already out live on.
     */
    public void setAlive(boolean alive) {
        if (alive && !this.alive) age = 0;
        this.alive = alive;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    /**
     * A copy of the settings, with no particles in any system.
     */
    @Override
    public ParticleEmitter clone() {
        ParticleEmitter emitter = new ParticleEmitter();
        emitter.position.copy(position);
        emitter.positionSpread.copy(positionSpread);
        emitter.velocity.copy(velocity);
        emitter.velocitySpread.copy(velocitySpread);
        emitter.acceleration.copy(acceleration);
        emitter.positionDistribution = positionDistribution;
        emitter.velocityDistribution = velocityDistribution;
        emitter.accelerationDistribution = accelerationDistribution;
        emitter.sprite = sprite;
        emitter.radius = radius;
        emitter.particleCount = particleCount;
        emitter.maxAge = maxAge;
        emitter.duration = duration;
        emitter.activeMultiplier = activeMultiplier;
        emitter.sizeSpread = sizeSpread;
        emitter.angle = angle;
        emitter.angleSpread = angleSpread;
        System.arraycopy(sizes, 0, emitter.sizes, 0, 4);
        System.arraycopy(opacities, 0, emitter.opacities, 0, 4);
        System.arraycopy(colors, 0, emitter.colors, 0, 4);
        emitter.alive = alive;
        emitter.tag = tag;
        return emitter;
    }
}
