package com.pelmerio.bricks3dengine.material;

import android.content.Context;

import com.pelmerio.bricks3dengine.R;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.objects.InstancedMesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.renderer.shader.Defines;

/**
 * Draws view-space normals as colours (xyz mapped from -1..1 to 0..1), for passes that read the
 * scene's surface orientation. Meant as a scene override material: it follows each object's
 * skinning and instancing.
 */
public class NormalMaterial extends Material {
    private boolean instanced;

    public NormalMaterial() {
        precision = Precision.HIGHP;
    }

    @Override
    public Material onPreRenderObject(Object3D object) {
        boolean instanced = object instanceof InstancedMesh;
        if (instanced != this.instanced) {
            this.instanced = instanced;
            needsUpdate = true;
        }
        return this;
    }

    @Override
    public String hashValue() {
        return super.hashValue() + (instanced ? "t" : "f");
    }

    @Override
    public void onCompileShader(Defines defines) {
        super.onCompileShader(defines);
        if (instanced) defines.put("INSTANCED");
    }

    @Override
    public String getVertexShader(Context context) {
        return FileUtils.readString(context, R.raw.normal_material_vert);
    }

    @Override
    public String getFragmentShader(Context context) {
        return FileUtils.readString(context, R.raw.normal_material_frag);
    }
}
