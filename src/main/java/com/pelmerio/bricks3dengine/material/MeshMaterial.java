package com.pelmerio.bricks3dengine.material;

import android.content.Context;

import com.pelmerio.bricks3dengine.R;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.renderer.shader.Defines;
import com.pelmerio.bricks3dengine.renderer.shader.MaterialUniforms;
import com.pelmerio.bricks3dengine.renderer.shader.MeshMaterialUniforms;
import com.pelmerio.bricks3dengine.texture.Texture;

/**
 * Unlit mesh material: a colour, optionally a texture placed by its offset and scale, combined
 * with the colour by a TextureCombine mode, and a cube environment reflection. With tile repeat the
 * UVs wrap inside one tile of the texture (or of an atlas, picked per vertex by its group through
 * setTileOffsetScale). Settings that change the shader flag it for recompiling.
 */
public class MeshMaterial extends Material {
    private Texture texture;
    private TextureCombine textureCombine;
    private boolean tileRepeat;
    private float[] tileOffsetScale;
    private Texture environmentTexture;
    private float reflectivity = 0.5f;

    public MeshMaterial() {
    }

    public MeshMaterial(int color) {
        this.color = color;
    }

    public MeshMaterial(Texture map) {
        this.texture = map;
    }

    public Texture getTexture() {
        return texture;
    }

    public void setTexture(Texture texture) {
        if ((texture == null) != (this.texture == null)) needsUpdate = true;
        this.texture = texture;
    }

    public TextureCombine getTextureCombine() {
        return textureCombine;
    }

    /**
     * Null multiplies the texture with the colour.
     */
    public void setTextureCombine(TextureCombine textureCombine) {
        if ((textureCombine == null) != (this.textureCombine == null)) needsUpdate = true;
        this.textureCombine = textureCombine;
    }

    public boolean isTileRepeat() {
        return tileRepeat;
    }

    public void setTileRepeat(boolean tileRepeat) {
        if (tileRepeat != this.tileRepeat) needsUpdate = true;
        this.tileRepeat = tileRepeat;
    }

    /**
     * Four floats per atlas tile (offset x, y, scale x, y), selected by each vertex's group value.
     */
    public float[] getTileOffsetScale() {
        return tileOffsetScale;
    }

    public void setTileOffsetScale(float[] tileOffsetScale) {
        this.tileOffsetScale = tileOffsetScale;
        needsUpdate = true;
    }

    public Texture getEnvironmentTexture() {
        return environmentTexture;
    }

    /**
     * A cube texture reflected by the surface, mixed in by the reflectivity (0.5 by default).
     */
    public void setEnvironmentTexture(Texture environmentTexture) {
        if ((environmentTexture == null) != (this.environmentTexture == null)) needsUpdate = true;
        this.environmentTexture = environmentTexture;
    }

    public float getReflectivity() {
        return reflectivity;
    }

    public void setReflectivity(float reflectivity) {
        this.reflectivity = reflectivity;
    }

    @Override
    public String hashValue() {
        return super.hashValue() + (texture != null ? "t" : "f") + (textureCombine != null ? "t" : "f") + (tileRepeat ? "t" : "f")
                + (tileOffsetScale != null ? tileOffsetScale.length / 4 : 0) + (environmentTexture != null ? "t" : "f");
    }

    @Override
    public void onCompileShader(Defines defines) {
        super.onCompileShader(defines);
        if (texture != null) defines.put("USE_MAP");
        if (textureCombine != null) TextureCombine.setDefines(defines);
        if (tileRepeat) defines.put("USE_TILE_REPEAT");
        if (tileOffsetScale != null) defines.put("TILE_COUNT", tileOffsetScale.length / 4);
        if (environmentTexture != null) defines.put("USE_ENV_MAP");
    }

    @Override
    public MaterialUniforms getMaterialUniforms(int programId) {
        return new MeshMaterialUniforms(programId);
    }

    @Override
    public String getVertexShader(Context context) {
        return FileUtils.readString(context, R.raw.mesh_material_vert);
    }

    @Override
    public String getFragmentShader(Context context) {
        return FileUtils.readString(context, R.raw.mesh_material_frag);
    }

    @Override
    public Material clone() {
        return new MeshMaterial().copy(this);
    }

    @Override
    public Material copy(Material source) {
        super.copy(source);
        if (!(source instanceof MeshMaterial)) return this;
        MeshMaterial that = (MeshMaterial) source;
        texture = that.texture;
        textureCombine = that.textureCombine;
        tileRepeat = that.tileRepeat;
        tileOffsetScale = that.tileOffsetScale;
        environmentTexture = that.environmentTexture;
        reflectivity = that.reflectivity;
        return this;
    }

    /**
     * Destroys the texture (it uploads again if another material still draws it); the environment
     * texture is shared and kept.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (texture != null) texture.onDestroy();
    }
}
