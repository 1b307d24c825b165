/*
 * Per object, this runs the shared MaterialUniforms.assign and then, when the mask material has a
 * depth texture, binds it to the texture unit the renderer assigns to the depthMap sampler.
 */
package com.pelmerio.bricks3dengine.renderer.shader;

import com.pelmerio.bricks3dengine.material.MaskMaterial;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.renderer.GLTextures;

/**
 * Binds the depth map the mask is tested against, when the mask material has one.
 */
public class MaskMaterialUniforms extends MaterialUniforms {
    private final int depthMap;

    public MaskMaterialUniforms(int programId) {
        super(programId);
        depthMap = location("depthMap");
    }

    @Override
    public void assign(GLRenderer renderer, Object3D object, Material material) {
        super.assign(renderer, object, material);
        // The cast is unchecked, so only a MaskMaterial is accepted here.
        MaskMaterial maskMaterial = (MaskMaterial) material;
        // Without a depth texture, this method neither binds a texture nor assigns a unit to
        // depthMap.
        if (maskMaterial.getDepthTexture() != null) {
            GLTextures.bindTexture(maskMaterial.getDepthTexture(), renderer.textures.setTextureUnit(depthMap, "depthMap"));
        }
    }
}
