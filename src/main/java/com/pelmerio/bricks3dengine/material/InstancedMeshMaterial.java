/*
 * Feeds per-instance data to the shader: the constructor sets both buffers to advance once per
 * instance, the compiled shader takes the colour or the tile path depending on whether a texture
 * is set, and each draw binds both buffers to their attributes.
 */
package com.pelmerio.bricks3dengine.material;

import com.pelmerio.bricks3dengine.core.FloatArrayBuffer;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.renderer.GLState;
import com.pelmerio.bricks3dengine.renderer.shader.Defines;
import com.pelmerio.bricks3dengine.renderer.shader.MaterialAttributes;

/**
 * The lit material of an InstancedMesh. Each instance has its own colour (3 floats in colors)
 * when untextured, or its own tile of the texture (the UV offset, 2 floats in tileOffsets) when
 * textured. The shading model is selectable.
 */
public class InstancedMeshMaterial extends MeshGouraudMaterial {
    public final FloatArrayBuffer colors = new FloatArrayBuffer(3);
    public final FloatArrayBuffer tileOffsets = new FloatArrayBuffer(2);
    private Shading shading = Shading.GOURAUD;

    public InstancedMeshMaterial() {
        colors.setDivisor(1);
        colors.setDynamic(true);
        tileOffsets.setDivisor(1);
        tileOffsets.setDynamic(true);
    }

    /**
     * A change of shading sets needsUpdate, since the defines, and so the shader, depend on it;
     * hashValue appends the ordinal so the shading shows in the hash.
     */
    public void setShading(Shading shading) {
        if (shading != this.shading) needsUpdate = true;
        this.shading = shading;
    }

    @Override
    public String hashValue() {
        return super.hashValue() + shading.ordinal();
    }

    @Override
    public void onCompileShader(Defines defines) {
        super.onCompileShader(defines);
        defines.put("INSTANCED");
        defines.put(getTexture() != null ? "INSTANCED_TILE" : "INSTANCED_COLOR");
        // GOURAUD is the base material's own model and adds no define; any other shading adds its
        // enum name as one.
        if (shading != Shading.GOURAUD) defines.put(shading.name());
    }

    @Override
    public MaterialAttributes getMaterialAttributes(int programId) {
        return new MaterialAttributes(programId) {
            private final int instanceColor = location("instanceColor");
            private final int instanceTileOffset = location("instanceTileOffset");

            // Both buffers are bound on every assignment, whichever one the compiled shader reads.
            @Override
            protected void onAssign(GLState state, Object3D object, Geometry geometry, Material material) {
                bind(state, instanceColor, colors);
                bind(state, instanceTileOffset, tileOffsets);
            }
        };
    }

    @Override
    public void onDestroy() {
        // The buffers are emptied after the base material has released its own resources.
        super.onDestroy();
        colors.clear();
        tileOffsets.clear();
    }
}
