/*
 * Binds the per-particle vertex attribute buffers of a ParticleMaterial to a particle shader
 * program. The constructor looks up the five attribute locations once per program. onAssign
 * overrides the parent's hook and binds the material's velocity, acceleration, colour, parameter
 * and size buffers to those locations through the inherited bind, with the given GL state.
 */
package com.pelmerio.bricks3dengine.renderer.shader;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.ParticleMaterial;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.renderer.GLState;

/**
 * The per-particle buffers of a ParticleMaterial; see ParticleSystem for what they hold.
 */
public class ParticleMaterialAttributes extends MaterialAttributes {
    private final int velocity;
    private final int acceleration;
    private final int color;
    private final int parameters;
    private final int size;

    public ParticleMaterialAttributes(int programId) {
        super(programId);
        velocity = location("velocity");
        acceleration = location("acceleration");
        color = location("color");
        parameters = location("parameters");
        size = location("size");
    }

    @Override
    protected void onAssign(GLState state, Object3D object, Geometry geometry, Material material) {
        // The cast throws ClassCastException for any material that is not a ParticleMaterial.
        ParticleMaterial particleMaterial = (ParticleMaterial) material;
        bind(state, velocity, particleMaterial.velocity);
        bind(state, acceleration, particleMaterial.acceleration);
        bind(state, color, particleMaterial.colors);
        bind(state, parameters, particleMaterial.parameters);
        bind(state, size, particleMaterial.sizes);
    }
}
