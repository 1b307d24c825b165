/*
 * Sets the texture uniforms that mesh shader programs share: the colour map with its UV offset and
 * scale, the combine mode, the tile offset-scale vectors and the environment map with its
 * reflectivity. Locations are looked up once per program; assign writes each group only when the
 * material has a value for it, so a null texture leaves its uniforms as they were.
 */
package com.pelmerio.bricks3dengine.renderer.shader;

import android.opengl.GLES20;

import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.renderer.GLTextures;
import com.pelmerio.bricks3dengine.texture.Texture;

/**
 * The texture, tile and reflection uniforms of MeshMaterial's shaders.
 */
public class MeshMaterialUniforms extends MaterialUniforms {
    private final int map;
    private final int uvOffsetScale;
    private final int textureCombine;
    private final int tileOffsetScale;
    private final int envMap;
    private final int reflectivity;

    public MeshMaterialUniforms(int programId) {
        super(programId);
        map = location("map");
        uvOffsetScale = location("uvOffsetScale");
        textureCombine = location("textureCombine");
        tileOffsetScale = location("tileOffsetScale");
        envMap = location("envMap");
        reflectivity = location("reflectivity");
    }

    @Override
    public void assign(GLRenderer renderer, Object3D object, Material material) {
        super.assign(renderer, object, material);
        MeshMaterial meshMaterial = (MeshMaterial) material;
        Texture texture = meshMaterial.getTexture();
        if (texture != null) {
            // Offset goes into x and y, scale into z and w of a single vec4.
            GLES20.glUniform4f(uvOffsetScale, texture.offset.x, texture.offset.y, texture.scale.x, texture.scale.y);
            GLTextures.bindTexture(texture, renderer.textures.setTextureUnit(map, "map"));
        }
        // The enum's ordinal is sent, so the shader depends on the order of its constants.
        if (meshMaterial.getTextureCombine() != null) GLES20.glUniform1i(textureCombine, meshMaterial.getTextureCombine().ordinal());
        float[] tiles = meshMaterial.getTileOffsetScale();
        // Four floats make one vec4, so a 12-float array uploads 3 tiles; leftover floats are
        // dropped.
        if (tiles != null) GLES20.glUniform4fv(tileOffsetScale, tiles.length / 4, tiles, 0);
        if (meshMaterial.getEnvironmentTexture() != null) {
            GLTextures.bindTexture(meshMaterial.getEnvironmentTexture(), renderer.textures.setTextureUnit(envMap, "envMap"));
            GLES20.glUniform1f(reflectivity, meshMaterial.getReflectivity());
        }
    }
}
