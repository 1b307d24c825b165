/*
 * Points material that carries per-particle data as float buffers: acceleration, velocity, colors
 * and parameters. It also holds an external force vector and one texture slot per
 * ParticleSystem.Sprite value. The constructor marks every buffer, including the inherited sizes
 * buffer, as dynamic. When instanced, it also gives each buffer a divisor of 1, which in the
 * OpenGL sense advances the attribute once per instance. The instanced choice is fixed at
 * construction and appears both in hashValue and as the INSTANCED define. The setters replace
 * buffer contents and mark them changed, and onDestroy empties the buffers and destroys the
 * textures.
 */
package com.pelmerio.bricks3dengine.material;

import android.content.Context;

import com.pelmerio.bricks3dengine.R;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.core.FloatArrayBuffer;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.particle.ParticleSystem;
import com.pelmerio.bricks3dengine.renderer.shader.Defines;
import com.pelmerio.bricks3dengine.renderer.shader.MaterialAttributes;
import com.pelmerio.bricks3dengine.renderer.shader.MaterialUniforms;
import com.pelmerio.bricks3dengine.renderer.shader.ParticleMaterialAttributes;
import com.pelmerio.bricks3dengine.renderer.shader.ParticleMaterialUniforms;
import com.pelmerio.bricks3dengine.texture.Texture;

public class ParticleMaterial extends PointsMaterial {

    public final FloatArrayBuffer acceleration;
    public final FloatArrayBuffer velocity;
    public final FloatArrayBuffer colors;
    public final FloatArrayBuffer parameters;
    public final Vector3 externalForces;
    public final Texture[] textures;

    private final boolean instanced;

    public ParticleMaterial() {
        this(false);
    }

    public ParticleMaterial(boolean instanced) {
        acceleration = new FloatArrayBuffer(3);
        velocity = new FloatArrayBuffer(4);
        externalForces = new Vector3();

        colors = new FloatArrayBuffer(4);
        parameters = new FloatArrayBuffer(4);
        // Sized from the Sprite enum, so it lines up with the SPRITE_COUNT define written in
        // onCompileShader.
        textures = new Texture[ParticleSystem.Sprite.values().length];

        // The inherited sizes buffer is switched to four components per item.
        sizes.setItemSize(4);
        sizes.setDynamic(true);

        colors.setDynamic(true);
        parameters.setDynamic(true);
        velocity.setDynamic(true);
        acceleration.setDynamic(true);

        this.instanced = instanced;
        if (instanced) {
            sizes.setDivisor(1);
            colors.setDivisor(1);
            parameters.setDivisor(1);
            velocity.setDivisor(1);
            acceleration.setDivisor(1);
        }
    }

    /**
     * Each setter puts the array into its buffer and then marks that buffer as changed.
     */
    public void setAcceleration(float[] array) {
        acceleration.put(array);
        acceleration.setNeedsUpdate(true);
    }

    public void setVelocity(float[] array) {
        velocity.put(array);
        velocity.setNeedsUpdate(true);
    }

    @Override
    public void setColors(float[] array) {
        colors.put(array);
        colors.setNeedsUpdate(true);
    }

    public void setParameters(float[] array) {
        parameters.put(array);
        parameters.setNeedsUpdate(true);
    }

    @Override
    public MaterialUniforms getMaterialUniforms(int byteBufferSize) {
        return new ParticleMaterialUniforms(byteBufferSize);
    }

    @Override
    public MaterialAttributes getMaterialAttributes(int byteBufferSize) {
        return new ParticleMaterialAttributes(byteBufferSize);
    }

    @Override
    public String getVertexShader(Context context) {
        return FileUtils.readString(context, R.raw.particle_material_vert);
    }

    @Override
    public String getFragmentShader(Context context) {
        return FileUtils.readString(context, R.raw.particle_material_frag);
    }

    public boolean isInstanced() {
        return instanced;
    }

    @Override
    public String hashValue() {
        // Appends t or f so that instanced and plain materials with otherwise equal state get
        // different keys.
        return super.hashValue() + (instanced ? "t" : "f");
    }

    @Override
    public void onCompileShader(Defines defines) {
        super.onCompileShader(defines);
        // Always written, and it matches the length of textures.
        defines.put("SPRITE_COUNT", ParticleSystem.Sprite.values().length);
        if (instanced) {
            defines.put("INSTANCED");
        }
    }

    @Override
    public void onDestroy() {
        // Runs the parent's cleanup first, then empties the four buffers.
        super.onDestroy();

        acceleration.clear();
        velocity.clear();
        colors.clear();
        parameters.clear();

        for (int i = 0; i < textures.length; i++) {
            // Null slots are skipped, and each destroyed texture's slot is cleared, so a second
            // onDestroy does not destroy it again.
            if (textures[i] != null) {
                textures[i].onDestroy();
                textures[i] = null;
            }
        }
    }
}
