/*
 * Owns up to two particle systems for character effects, each created on first request and added
 * to the activity's scene. One is opaque with normal blending; the other is transparent. Emitter
 * pools are registered by name once through the create methods, and the trigger methods fire them
 * at a position. update forwards frame time to whichever systems exist. onDestroy releases them
 * and clears the fields, so a later getter builds new ones. The trigger methods read the fields
 * directly, so the matching create method has to run before them.
 */
package com.pelmerio.drawbricks.charactercontrol;

import com.pelmerio.bricks3dengine.core.EventListeners;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.particle.ParticleEmitter;
import com.pelmerio.bricks3dengine.particle.ParticleSystem;
import com.pelmerio.bricks3dengine.sound.SoundUtils;

public class ParticleSystems implements EventListeners.OnDestroyListener {
    private final CharacterControl characterControl;
    private ParticleSystem opaqueParticleSystem;
    private ParticleSystem transparentParticleSystem;
    /**
     * Set only after all three explosion pools are registered; it guards both creating them again
     * and triggering them.
     */
    private boolean hasExplosionParticleEmitters = false;
    
    public ParticleSystems(CharacterControl characterControl) {
        this.characterControl = characterControl;
    }
    
    public ParticleSystem getOpaqueParticleSystem() {
        if (opaqueParticleSystem == null) {
            opaqueParticleSystem = new ParticleSystem(characterControl.activity);
            // Normal blending is set only here; the transparent system keeps its default.
            opaqueParticleSystem.setNormalBlending(true);
            characterControl.activity.getScene().addChild(opaqueParticleSystem.getObject());
        }
        return opaqueParticleSystem;
    }
    
    public ParticleSystem getTransparentParticleSystem() {
        if (transparentParticleSystem == null) {
            transparentParticleSystem = new ParticleSystem(characterControl.activity);
            // Added to the scene once, on the same call that creates it.
            characterControl.activity.getScene().addChild(transparentParticleSystem.getObject());
        }
        return transparentParticleSystem;
    }
    
    public void update(float delta) {
        if (opaqueParticleSystem != null) {
            opaqueParticleSystem.update(delta);
        }
        if (transparentParticleSystem != null) {
            transparentParticleSystem.update(delta);
        }
    }
    
    @Override
    public void onDestroy() {
        if (opaqueParticleSystem != null) {
            opaqueParticleSystem.onDestroy();
            opaqueParticleSystem = null;
        }
        if (transparentParticleSystem != null) {
            transparentParticleSystem.onDestroy();
            transparentParticleSystem = null;
        }
    }
    
    public void createImpactSparkEmitter() {
        ParticleSystem particleSystem = getTransparentParticleSystem();
        // Returns early if the pool is already registered, so later calls add nothing.
        if (particleSystem.hasEmitter("impact_spark")) return;
        ParticleEmitter particleEmitter = new ParticleEmitter();
        particleEmitter.setDistribution(ParticleEmitter.Distribution.SPHERE);
        particleEmitter.setAccelerationDistribution(ParticleEmitter.Distribution.BOX);
        particleEmitter.setMaxAge(0.4f);
        particleEmitter.setDuration(0.04f);
        particleEmitter.setRadius(16f);
        // Velocity is 250 on every axis, and acceleration is -300 on y only.
        particleEmitter.velocity.set(250f);
        particleEmitter.acceleration.set(0f, -300f, 0f);
        // Two values each for size and opacity, 32 to 0 and 1 to 0; the trigger overload later
        // replaces the size pair and the colours.
        particleEmitter.setSize(32f, 0f);
        particleEmitter.setOpacity(1f, 0f);
        particleEmitter.setColor(0xffffff00, 0xffff0000);
        particleEmitter.setParticleCount(50);
        // Registered under "impact_spark" with a count of 5, the name the trigger method looks up.
        particleSystem.addPool("impact_spark", 5, particleEmitter);
    }
    
    public void createExplosionParticleEmitters() {
        if (hasExplosionParticleEmitters) return;
        // The sound is registered first; the fireball pool goes on the transparent system, and the
        // debris and smoke pools go on the opaque one.
        characterControl.getSoundHandler().addSound("explosion", "sounds/explosion.ogg", false);
        ParticleSystem transparentParticleSystem = getTransparentParticleSystem();
        ParticleSystem opaqueParticleSystem = getOpaqueParticleSystem();
        // Fireball: 80 cloud sprites with three-step size, opacity and colour values.
        ParticleEmitter particleEmitter = new ParticleEmitter();
        particleEmitter.setDistribution(ParticleEmitter.Distribution.SPHERE);
        particleEmitter.setSprite(ParticleSystem.Sprite.CLOUD);
        particleEmitter.setRadius(16f);
        particleEmitter.positionSpread.set(16f);
        particleEmitter.velocity.set(64f);
        particleEmitter.acceleration.set(32f);
        particleEmitter.setParticleCount(80);
        particleEmitter.setSize(24f, 96f, 78f);
        particleEmitter.setOpacity(0.8f, 0.6f, 0f);
        particleEmitter.setMaxAge(1.4f);
        particleEmitter.setDuration(0.014f);
        particleEmitter.setColor(0xFF_E4_00, 0xFF_46_00, 0x33_0E_00);
        transparentParticleSystem.addPool("explosion_fireball", 4, particleEmitter);
        // Debris: 100 sprites with a downward y acceleration of -100 and a random spin.
        particleEmitter = new ParticleEmitter();
        particleEmitter.setDistribution(ParticleEmitter.Distribution.SPHERE);
        particleEmitter.setAccelerationDistribution(ParticleEmitter.Distribution.BOX);
        particleEmitter.setSprite(ParticleSystem.Sprite.DEBRIS);
        particleEmitter.setMaxAge(2f);
        particleEmitter.setRadius(16f);
        particleEmitter.setActiveMultiplier(40);
        particleEmitter.velocity.set(250f);
        particleEmitter.acceleration.set(0f, -100f, 0f);
        particleEmitter.setSize(12f);
        // Angle and spread are both pi radians, a half turn.
        particleEmitter.setAngle(3.1415927f);
        particleEmitter.setAngleSpread(3.1415927f);
        particleEmitter.setOpacity(0.6f, 0f);
        particleEmitter.setColor(0xFF_FF_FF_00, 0x80_00_00, 0x80_00_00);
        particleEmitter.setParticleCount(100);
        opaqueParticleSystem.addPool("explosion_debris", 4, particleEmitter);
        // Smoke: 40 large cloud sprites whose opacity rises to 0.2 only at the third of its four
        // values.
        particleEmitter = new ParticleEmitter();
        particleEmitter.setDistribution(ParticleEmitter.Distribution.SPHERE);
        particleEmitter.setSprite(ParticleSystem.Sprite.CLOUD);
        particleEmitter.setParticleCount(40);
        particleEmitter.positionSpread.set(10f);
        particleEmitter.setMaxAge(2f);
        particleEmitter.setActiveMultiplier(100);
        particleEmitter.velocity.set(80f, 30f, 100f);
        particleEmitter.setSize(288f);
        particleEmitter.setColor(0x606060);
        particleEmitter.setOpacity(0f, 0f, 0.2f, 0f);
        opaqueParticleSystem.addPool("explosion_smoke", 4, particleEmitter);
        // Set last, so a failure while building the pools leaves it false.
        hasExplosionParticleEmitters = true;
    }
    
    public void triggerExplosionParticleEmitters(Vector3 position) {
        // Does nothing until createExplosionParticleEmitters has run.
        if (!hasExplosionParticleEmitters) return;
        transparentParticleSystem.triggerEmitter("explosion_fireball", position);
        opaqueParticleSystem.triggerEmitter("explosion_debris", position);
        opaqueParticleSystem.triggerEmitter("explosion_smoke", position);
        // Distance is compared squared against the camera's world position, so the reference
        // distance is also squared: 200 * 200 = 40000.
        float sqDistance = position.distanceToSq(characterControl.cameraWorldPosition);
        float volume = SoundUtils.calculateVolume(sqDistance, 200 * 200, 0.3f);
        characterControl.getSoundHandler().play("explosion", volume);
    }
    
    public void triggerImpactSparkEmitter(Vector3 position, float radius) {
        // Default colours for the spark burst; the last two are the same value.
        this.triggerImpactSparkEmitter(position, radius, 0xffffff00, 0xffff0000, 0xffff0000);
    }
    
    public void triggerImpactSparkEmitter(Vector3 position, float radius, int... colors) {
        // Requires createImpactSparkEmitter to have run first. The callback resizes the fired
        // emitter by radius: a radius of 0.5 gives an emitter radius of 8 and a start size of 16,
        // half the defaults set at creation.
        transparentParticleSystem.triggerEmitter("impact_spark", position, emitter -> {
            emitter.setColor(colors);
            emitter.setRadius(radius * 16f);
            emitter.setSize(radius * 32f, 0f);
            return true;
        });
    }
}
