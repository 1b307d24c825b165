/*
 * Mesh material that adds a specular color, an emissive color and a shininess to MeshMaterial. It
 * reads its vertex and fragment shader text from the mesh_gouraud_material raw resources. Each
 * constructor passes its argument to the matching MeshMaterial constructor, then sets a 0x808080
 * specular color, no emissive color and shininess 30, unless the arguments give other values.
 * clone and copy chain to the parent, so the parent's fields and the extra fields move together.
 * getMaterialUniforms returns a MeshGouraudMaterialUniforms sized by the caller.
 */
package com.pelmerio.bricks3dengine.material;

import android.content.Context;

import com.pelmerio.bricks3dengine.R;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.renderer.shader.MaterialUniforms;
import com.pelmerio.bricks3dengine.renderer.shader.MeshGouraudMaterialUniforms;
import com.pelmerio.bricks3dengine.texture.Texture;

public class MeshGouraudMaterial extends MeshMaterial {

    private int specularColor;
    private int emissiveColor;
    private float shininess;

    public MeshGouraudMaterial() {
        specularColor = 0x808080;
        emissiveColor = 0;
        shininess = 30.0f;
    }

    public MeshGouraudMaterial(int color) {
        super(color);
        specularColor = 0x808080;
        emissiveColor = 0;
        shininess = 30.0f;
    }

    public MeshGouraudMaterial(Texture map) {
        super(map);
        specularColor = 0x808080;
        emissiveColor = 0;
        shininess = 30.0f;
    }

    /**
     * Only the emissive color gets its default here; the specular color and shininess come from
     * the arguments.
     */
    public MeshGouraudMaterial(int color, int specularColor, float shininess) {
        super(color);
        this.emissiveColor = 0;
        this.specularColor = specularColor;
        this.shininess = shininess;
    }

    public int getSpecularColor() {
        return specularColor;
    }

    public void setSpecularColor(int specularColor) {
        this.specularColor = specularColor;
    }

    public int getEmissiveColor() {
        return emissiveColor;
    }

    public void setEmissiveColor(int emissiveColor) {
        this.emissiveColor = emissiveColor;
    }

    public float getShininess() {
        return shininess;
    }

    public void setShininess(float shininess) {
        this.shininess = shininess;
    }

    @Override
    public Material clone() {
        // Creating a MeshGouraudMaterial first means copy runs this class's override, not just the
        // parent's.
        return new MeshGouraudMaterial().copy(this);
    }

    @Override
    public Material copy(Material source) {
        // The parent's fields are copied from any source. The three extra fields are copied only
        // when the source is a MeshGouraudMaterial; otherwise they keep their current values.
        super.copy(source);

        if (!(source instanceof MeshGouraudMaterial)) return this;

        MeshGouraudMaterial gouraudMaterial = (MeshGouraudMaterial) source;

        specularColor = gouraudMaterial.specularColor;
        emissiveColor = gouraudMaterial.emissiveColor;
        shininess = gouraudMaterial.shininess;
        return this;
    }

    @Override
    public MaterialUniforms getMaterialUniforms(int byteBufferSize) {
        return new MeshGouraudMaterialUniforms(byteBufferSize);
    }

    @Override
    public String getVertexShader(Context context) {
        return FileUtils.readString(context, R.raw.mesh_gouraud_material_vert);
    }

    @Override
    public String getFragmentShader(Context context) {
        return FileUtils.readString(context, R.raw.mesh_gouraud_material_frag);
    }
}
