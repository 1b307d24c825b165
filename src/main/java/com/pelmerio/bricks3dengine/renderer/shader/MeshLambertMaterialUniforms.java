/*
 * Adds the emissive colour uniform of a Lambert shader to the parent class's uniforms: its
 * location is looked up once per program and set on each assign, after the parent's uniforms.
 */
package com.pelmerio.bricks3dengine.renderer.shader;

import com.pelmerio.bricks3dengine.core.ColorUtils;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshLambertMaterial;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;

/**
 * MeshMaterial's uniforms plus the emissive colour of a Lambert material.
 */
public class MeshLambertMaterialUniforms extends MeshMaterialUniforms {
    private final int emissiveColor;

    public MeshLambertMaterialUniforms(int programId) {
        super(programId);
        emissiveColor = location("emissiveColor");
    }

    @Override
    public void assign(GLRenderer renderer, Object3D object, Material material) {
        super.assign(renderer, object, material);
        // The cast throws ClassCastException unless the material is a MeshLambertMaterial.
        ColorUtils.glUniformColor(emissiveColor, ((MeshLambertMaterial) material).getEmissiveColor());
    }
}
