/*
 * Mesh material that adds only an emissive color, default 0, to MeshMaterial and reads its shaders
 * from the mesh_lambert_material raw resources. Each constructor forwards to the matching
 * MeshMaterial constructor and then zeroes the emissive color. copy runs the parent copy before
 * taking the emissive color. A copy from any other material type therefore keeps this material's
 * own emissive value.
 */
package com.pelmerio.bricks3dengine.material;

import android.content.Context;

import com.pelmerio.bricks3dengine.R;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.renderer.shader.MaterialUniforms;
import com.pelmerio.bricks3dengine.renderer.shader.MeshLambertMaterialUniforms;
import com.pelmerio.bricks3dengine.texture.Texture;

public class MeshLambertMaterial extends MeshMaterial {

    private int emissiveColor;

    public MeshLambertMaterial() {
        this.emissiveColor = 0;
    }

    public MeshLambertMaterial(int color) {
        super(color);
        this.emissiveColor = 0;
    }

    public MeshLambertMaterial(Texture map) {
        super(map);
        this.emissiveColor = 0;
    }

    public int getEmissiveColor() {
        return emissiveColor;
    }

    public void setEmissiveColor(int emissiveColor) {
        this.emissiveColor = emissiveColor;
    }

    @Override
    public MaterialUniforms getMaterialUniforms(int byteBufferSize) {
        return new MeshLambertMaterialUniforms(byteBufferSize);
    }

    @Override
    public Material clone() {
        // Starting from a MeshLambertMaterial keeps the clone's type, so this class's copy
        // override runs.
        return new MeshLambertMaterial().copy(this);
    }

    @Override
    public Material copy(Material source) {
        super.copy(source);

        if (!(source instanceof MeshLambertMaterial)) return this;

        MeshLambertMaterial lambertMaterial = (MeshLambertMaterial) source;

        emissiveColor = lambertMaterial.emissiveColor;
        return this;
    }

    @Override
    public String getVertexShader(Context context) {
        return FileUtils.readString(context, R.raw.mesh_lambert_material_vert);
    }

    @Override
    public String getFragmentShader(Context context) {
        return FileUtils.readString(context, R.raw.mesh_lambert_material_frag);
    }
}
