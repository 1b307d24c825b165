/*
 * Builds a material that samples a single sceneTexture across a target; EdgeDetectionPass takes it
 * for its downsample and scene copy draws.
 */
package com.pelmerio.bricks3dengine.postprocessing;

import android.content.Context;

import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.ShaderMaterial;
import com.pelmerio.bricks3dengine.renderer.shader.Uniform;

public class CopyPass extends ShaderPass {

    public CopyPass() {
        super(null);
    }

    @Override
    protected ShaderMaterial createMaterial(Context context) {
        final ShaderMaterial material = new ShaderMaterial("CopyPassMaterial");
        material.setDepthTest(false);
        material.setDepthWrite(false);
        // Blending NONE makes a draw replace the target's pixels instead of mixing with what is
        // already there.
        material.setBlending(Material.Blending.NONE);
        material.addUniform("sceneTexture", Uniform.Type.t);
        return material;
    }

}
