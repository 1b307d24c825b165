package com.pelmerio.bricks3dengine.renderer.shader;

/**
 * The mask shader reads the common attributes only: positions, bone indices of skinned meshes and
 * instance transforms of instanced ones.
 */
public class MaskMaterialAttributes extends MaterialAttributes {

    public MaskMaterialAttributes(int programId) {
        super(programId);
    }
}
