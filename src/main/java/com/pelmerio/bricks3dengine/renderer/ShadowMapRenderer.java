package com.pelmerio.bricks3dengine.renderer;

import com.pelmerio.bricks3dengine.renderer.shader.Defines;

/**
 * Shadow mapping as seen by the shader compiler: materials that receive shadows (_useShadowMap)
 * are compiled with USE_SHADOW_MAP.
 */
public class ShadowMapRenderer {

    public void onCompileShader(Defines defines) {
        defines.put("USE_SHADOW_MAP");
    }
}
