package com.pelmerio.bricks3dengine.particle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.opengl.GLES20;
import android.opengl.GLES30;

import com.pelmerio.bricks3dengine.core.EventListeners;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.ParticleMaterial;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.texture.Texture;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Particles of several emitters, simulated on the CPU only as far as birth and age: each slot
 * keeps where and how its particle started, and the shader moves it (position + velocity * age +
 * acceleration * age² / 2, with the external forces added to the acceleration). Particles are
 * drawn as point sprites, or with instancing as streaks along their motion (rain). Particles live
 * in the space of getObject(), which is attached to the scene or to a moving object.
 */
public class ParticleSystem implements EventListeners.OnDestroyListener {

    public enum Sprite {CLOUD, DEBRIS, RAINDROP, SMOKE, SNOWFLAKE}

    /**
     * Called with a pool emitter before it is triggered; false cancels the trigger.
     */
    public interface OnTriggerListener {
        boolean onTrigger(ParticleEmitter emitter);
    }

    /**
     * Added to every particle's acceleration (wind).
     */
    public final Vector3 externalForces;
    private final ParticleMaterial material;
    private final Geometry geometry;
    private final Mesh object;
    private final boolean instanced;
    private final ArrayList<ParticleEmitter> emitters = new ArrayList<>();
    private final HashMap<String, ArrayList<ParticleEmitter>> pools = new HashMap<>();
    private final Vector3 vector = new Vector3();
    private final Vector3 direction = new Vector3();
    private int particleCount;

    public ParticleSystem(Context context) {
        this(context, false);
    }

    /**
     * @param instanced Draws each particle as a quad stretched along its motion (GLES 3).
     */
    public ParticleSystem(Context context, boolean instanced) {
        this.instanced = instanced;
        material = new ParticleMaterial(instanced);
        externalForces = material.externalForces;
        for (Sprite sprite : Sprite.values()) material.textures[sprite.ordinal()] = new Texture(createSpriteBitmap(sprite));
        material.setTransparent(true);
        material.setBlending(Material.Blending.ADDITIVE);
        material.setDepthWrite(false);
        material.setFaceCulling(Material.FaceCulling.NONE);
        if (instanced) {
            geometry = new Geometry() {
                @Override
                public void draw(GLRenderer renderer, int drawMode, int start, int count) {
                    GLES30.glDrawArraysInstanced(GLES20.GL_TRIANGLES, 0, 6, particleCount);
                }
            };
            // One quad of two triangles shared by all instances; positions advance per instance.
            geometry.uvs.put(new float[]{0, 0, 1, 0, 1, 1, 0, 0, 1, 1, 0, 1});
            geometry.vertices.setDivisor(1);
        } else {
            geometry = new Geometry();
        }
        geometry.vertices.setDynamic(true);
        object = new Mesh(geometry, material);
        object.setFrustumCulling(Object3D.FrustumCulling.DISABLED);
    }

    public Object3D getObject() {
        return object;
    }

    /**
     * NORMAL blending instead of the default ADDITIVE, for particles that hide what is behind
     * them (smoke, debris).
     */
    public void setNormalBlending(boolean normalBlending) {
        material.setBlending(normalBlending ? Material.Blending.NORMAL : Material.Blending.ADDITIVE);
    }

    public void addEmitter(ParticleEmitter emitter) {
        emitters.add(emitter);
        allocate();
    }

    public void removeEmitter(ParticleEmitter emitter) {
        if (emitters.remove(emitter)) allocate();
    }

    public ParticleEmitter getEmitterAt(int index) {
        return emitters.get(index);
    }

    public int getEmitterCount() {
        return emitters.size();
    }

    /**
     * Whether a pool of this name exists.
     */
    public boolean hasEmitter(String name) {
        return pools.containsKey(name);
    }

    /**
     * Adds count idle copies of the emitter, to be fired by triggerEmitter.
     */
    public void addPool(String name, int count, ParticleEmitter emitter) {
        ArrayList<ParticleEmitter> pool = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            ParticleEmitter copy = emitter.clone();
            copy.setAlive(false);
            pool.add(copy);
            emitters.add(copy);
        }
        pools.put(name, pool);
        allocate();
    }

    public void triggerEmitter(String name) {
        triggerEmitter(name, null, null);
    }

    public void triggerEmitter(String name, Vector3 position) {
        triggerEmitter(name, position, null);
    }

    /**
     * Fires an idle emitter of the pool (or, when all are busy, the one fired longest ago) at
     * the position, in getObject()'s space. It emits for its duration, or one particle life when
     * it has none, then goes idle again.
     */
    public void triggerEmitter(String name, Vector3 position, OnTriggerListener listener) {
        ArrayList<ParticleEmitter> pool = pools.get(name);
        if (pool == null) return;
        ParticleEmitter emitter = null;
        for (ParticleEmitter candidate : pool) {
            if (!candidate.isAlive()) {
                emitter = candidate;
                break;
            }
            if (emitter == null || candidate.age > emitter.age) emitter = candidate;
        }
        if (position != null) emitter.position.copy(position);
        if (listener != null && !listener.onTrigger(emitter)) return;
        emitter.age = 0;
        emitter.setAlive(true);
        emitter.stopAge = emitter.duration > 0 ? emitter.duration : emitter.maxAge;
    }

    /**
     * Gives every emitter a range of slots and empties them all.
     */
    private void allocate() {
        particleCount = 0;
        for (ParticleEmitter emitter : emitters) {
            emitter.offset = particleCount;
            emitter.nextSlot = 0;
            particleCount += emitter.particleCount;
        }
        geometry.vertices.put(new float[particleCount * 3]);
        material.setVelocity(new float[particleCount * 4]);
        material.setAcceleration(new float[particleCount * 3]);
        material.setColors(new float[particleCount * 4]);
        material.setParameters(new float[particleCount * 4]);
        material.sizes.put(new float[particleCount * 4]);
        geometry.vertices.setNeedsUpdate(true);
        material.sizes.setNeedsUpdate(true);
        // A draw of an empty system must not read past the buffers.
        object.setVisible(particleCount > 0);
    }

    /**
     * Ages the particles, then lets each living emitter release its share for this step.
     */
    public void update(float deltaTime) {
        float[] parameters = material.parameters.array();
        for (int i = 0; i < particleCount; i++) {
            if (parameters[i * 4 + 1] > 0) parameters[i * 4] += deltaTime;
        }
        boolean spawned = false;
        for (ParticleEmitter emitter : emitters) {
            if (!emitter.isAlive()) continue;
            emitter.age += deltaTime;
            float rate = emitter.duration > 0 ? emitter.particleCount / emitter.duration
                    : emitter.particleCount / emitter.maxAge * emitter.activeMultiplier;
            emitter.emitCarry += rate * deltaTime;
            for (; emitter.emitCarry >= 1; emitter.emitCarry--) {
                if (!spawn(emitter, parameters)) {
                    emitter.emitCarry = 0;
                    break;
                }
                spawned = true;
            }
            if ((emitter.duration > 0 && emitter.age >= emitter.duration) || (emitter.stopAge >= 0 && emitter.age >= emitter.stopAge)) {
                emitter.setAlive(false);
                emitter.stopAge = -1;
                emitter.emitCarry = 0;
            }
        }
        material.parameters.setNeedsUpdate(true);
        if (spawned) {
            geometry.vertices.setNeedsUpdate(true);
            material.velocity.setNeedsUpdate(true);
            material.acceleration.setNeedsUpdate(true);
            material.colors.setNeedsUpdate(true);
            material.sizes.setNeedsUpdate(true);
        }
    }

    /**
     * Starts a particle in the emitter's first free slot; false when all its particles live.
     */
    private boolean spawn(ParticleEmitter emitter, float[] parameters) {
        int slot = -1;
        for (int n = 0; n < emitter.particleCount; n++) {
            int i = emitter.offset + (emitter.nextSlot + n) % emitter.particleCount;
            if (parameters[i * 4 + 1] <= 0 || parameters[i * 4] >= parameters[i * 4 + 1]) {
                slot = i;
                emitter.nextSlot = (i - emitter.offset + 1) % emitter.particleCount;
                break;
            }
        }
        if (slot < 0) return false;

        Vector3 position = vector;
        switch (emitter.positionDistribution) {
            case SPHERE:
                ParticleUtils.randomVector3OnSphere(emitter.position, emitter.radius, emitter.positionSpread.x, position);
                break;
            case DISC:
                ParticleUtils.randomVector3OnDisc(emitter.position, Vector3.up, emitter.radius, emitter.positionSpread.x, position);
                break;
            default:
                ParticleUtils.randomVector3(emitter.position, emitter.positionSpread, position);
        }
        position.toArray(geometry.vertices.array(), slot * 3);

        float[] velocity = material.velocity.array();
        directed(emitter, emitter.velocityDistribution, emitter.velocity, emitter.velocitySpread, position).toArray(velocity, slot * 4);
        velocity[slot * 4 + 3] = ParticleUtils.randomFloat(emitter.angle, emitter.angleSpread);
        directed(emitter, emitter.accelerationDistribution, emitter.acceleration, Vector3.zero, position)
                .toArray(material.acceleration.array(), slot * 3);

        float[] colors = material.colors.array();
        float[] sizes = material.sizes.array();
        float sizeOffset = ParticleUtils.randomFloat(emitter.sizeSpread);
        for (int k = 0; k < 4; k++) {
            colors[slot * 4 + k] = emitter.colors[k] & 0xFFFFFF;
            sizes[slot * 4 + k] = Math.max(0, emitter.sizes[k] + sizeOffset);
        }
        parameters[slot * 4] = 0;
        parameters[slot * 4 + 1] = emitter.maxAge;
        parameters[slot * 4 + 2] = emitter.sprite.ordinal();
        parameters[slot * 4 + 3] = ParticleUtils.packOpacity(emitter.opacities);
        return true;
    }

    /**
     * A velocity or acceleration: around the value for BOX, away from the emitter's position at
     * the speed value.x for SPHERE, along the disc for DISC. The result is reused by the next call.
     */
    private Vector3 directed(ParticleEmitter emitter, ParticleEmitter.Distribution distribution, Vector3 value, Vector3 spread, Vector3 position) {
        Vector3 p = emitter.position;
        Vector3 result = direction.setZero();
        switch (distribution) {
            case SPHERE:
                // The helper points towards the centre, so the speed is negated to move outwards.
                if (position.distanceToSq(p) == 0) return result;
                return ParticleUtils.randomDirectionVector3OnSphere(p.x, p.y, p.z, position, -value.x, spread.x, result);
            case DISC:
                if (position.distanceToSq(p) == 0) return result;
                return ParticleUtils.randomDirectionVector3OnDisc(p.x, p.y, p.z, position, Vector3.up, -value.x, spread.x, result);
            default:
                return ParticleUtils.randomVector3(value, spread, result);
        }
    }

    /**
     * A white sprite on transparency, coloured by the particles.
     */
    private static Bitmap createSpriteBitmap(Sprite sprite) {
        int size = 64;
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float c = size * 0.5f;
        switch (sprite) {
            case CLOUD:
                paint.setShader(new RadialGradient(c, c, c, 0xFFFFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP));
                canvas.drawCircle(c, c, c, paint);
                break;
            case SMOKE:
                // Overlapping soft puffs give a lumpier edge than one gradient.
                for (int i = 0; i < 5; i++) {
                    float x = c + (float) Math.cos(i * 1.3f) * c * 0.3f, y = c + (float) Math.sin(i * 1.3f) * c * 0.3f;
                    paint.setShader(new RadialGradient(x, y, c * 0.6f, 0x80FFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP));
                    canvas.drawCircle(x, y, c * 0.6f, paint);
                }
                break;
            case DEBRIS:
                paint.setColor(0xFFFFFFFF);
                canvas.drawRect(size * 0.3f, size * 0.3f, size * 0.7f, size * 0.7f, paint);
                break;
            case RAINDROP:
                // A thin vertical streak, stretched along the motion.
                paint.setShader(new RadialGradient(c, c, c, 0xFFFFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP));
                canvas.drawRect(c - size * 0.08f, 0, c + size * 0.08f, size, paint);
                break;
            case SNOWFLAKE:
                paint.setShader(new RadialGradient(c, c, c * 0.5f, 0xFFFFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP));
                canvas.drawCircle(c, c, c * 0.5f, paint);
                break;
        }
        return bitmap;
    }

    /**
     * Frees the buffers and sprite textures; runs on the GL thread.
     */
    @Override
    public void onDestroy() {
        material.onDestroy();
        geometry.onDestroy();
    }
}
