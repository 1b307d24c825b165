/*
 * Sets the specular colour, shininess and emissive colour uniforms of a Gouraud or Phong shader
 * program on top of the ones its parent class sets. The constructor looks up the three locations
 * once per program, and assign lets the parent write its uniforms before writing these.
 */
package com.pelmerio.bricks3dengine.renderer.shader;

import android.opengl.GLES20;

import com.pelmerio.bricks3dengine.core.ColorUtils;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshGouraudMaterial;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;

/**
 * MeshMaterial's uniforms plus the specular colour, shininess and emissive colour of Gouraud and
 * Phong materials.
 */
public class MeshGouraudMaterialUniforms extends MeshMaterialUniforms {
    private final int specularColor;
    private final int shininess;
    private final int emissiveColor;

    public MeshGouraudMaterialUniforms(int programId) {
        super(programId);
        specularColor = location("specularColor");
        shininess = location("shininess");
        emissiveColor = location("emissiveColor");
    }

    @Override
    public void assign(GLRenderer renderer, Object3D object, Material material) {
        super.assign(renderer, object, material);
        // The cast throws ClassCastException for any material that is not a MeshGouraudMaterial,
        // so this program must only be used with such materials.
        MeshGouraudMaterial gouraudMaterial = (MeshGouraudMaterial) material;
        ColorUtils.glUniformColor(specularColor, gouraudMaterial.getSpecularColor());
        GLES20.glUniform1f(shininess, gouraudMaterial.getShininess());
        ColorUtils.glUniformColor(emissiveColor, gouraudMaterial.getEmissiveColor());
    }
}
