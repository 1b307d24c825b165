package com.pelmerio.bricks3dengine.material;

import com.pelmerio.bricks3dengine.renderer.shader.Defines;

/**
 * A Gouraud material lit per pixel instead of per vertex, for sharper highlights.
 */
public class MeshPhongMaterial extends MeshGouraudMaterial {

    public MeshPhongMaterial() {
    }

    public MeshPhongMaterial(int color) {
        super(color);
    }

    @Override
    public void onCompileShader(Defines defines) {
        super.onCompileShader(defines);
        defines.put("PHONG");
    }

    @Override
    public Material clone() {
        return new MeshPhongMaterial().copy(this);
    }
}
