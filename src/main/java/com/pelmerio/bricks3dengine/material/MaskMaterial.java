/*
 * Renders objects with the mask shaders, at low precision and with face culling off by default.
 * For each object, onPreRenderObject either switches the object's own OnSetMaskListener material
 * into mask mode and returns it, or returns this material after syncing its instanced flag and the
 * object's clipping planes. onPostRenderObject must follow to undo both. The instanced and
 * depth-texture flags feed hashValue and the shader defines, so changing either sets needsUpdate.
 */
package com.pelmerio.bricks3dengine.material;

import android.content.Context;

import com.pelmerio.bricks3dengine.R;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.objects.InstancedMesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.SkinnedMesh;
import com.pelmerio.bricks3dengine.renderer.shader.Defines;
import com.pelmerio.bricks3dengine.renderer.shader.MaskMaterialAttributes;
import com.pelmerio.bricks3dengine.renderer.shader.MaskMaterialUniforms;
import com.pelmerio.bricks3dengine.renderer.shader.MaterialAttributes;
import com.pelmerio.bricks3dengine.renderer.shader.MaterialUniforms;
import com.pelmerio.bricks3dengine.texture.DepthTexture;

/**
 * @hidden
 */
public class MaskMaterial extends Material {
    private DepthTexture depthTexture;
    private boolean instanced = false;

    public MaskMaterial() {
        this.faceCulling = FaceCulling.NONE;
        this.precision = Precision.LOWP;
    }

    public DepthTexture getDepthTexture() {
        return depthTexture;
    }

    public void setDepthTexture(DepthTexture depthTexture) {
        this.depthTexture = depthTexture;
        // Precision is only raised from LOWP, so a higher precision set elsewhere stays as it is;
        // clearing the texture does not lower it again.
        if (depthTexture != null && precision == Precision.LOWP) {
            precision = Precision.MEDIUMP;
        }
        needsUpdate = true;
    }

    @Override
    public String hashValue() {
        // For example, an instanced mesh with a depth texture gives a suffix of "tt".
        return super.hashValue() + (instanced ? "t" : "f") + (depthTexture == null ? "f" : "t");
    }

    @Override
    public MaterialUniforms getMaterialUniforms(int capacity) {
        return new MaskMaterialUniforms(capacity);
    }

    @Override
    public MaterialAttributes getMaterialAttributes(int capacity) {
        return new MaskMaterialAttributes(capacity);
    }

    @Override
    public String getVertexShader(Context context) {
        return FileUtils.readString(context, R.raw.mask_material_vert);
    }

    @Override
    public String getFragmentShader(Context context) {
        return FileUtils.readString(context, R.raw.mask_material_frag);
    }

    @Override
    public void onCompileShader(Defines defines) {
        super.onCompileShader(defines);
        if (instanced) defines.put("INSTANCED");
        if (depthTexture != null) defines.put("USE_DEPTH_MAP");
    }

    @Override
    public Material onPreRenderObject(Object3D object) {
        Material material = object.getMaterial();
        // Non-skinned objects count as zero bones.
        int boneCount = object instanceof SkinnedMesh ? ((SkinnedMesh) object).getBoneCount() : 0;

        // Such materials draw the mask themselves, so the instanced and clipping handling below is
        // skipped for them.
        if (material instanceof OnSetMaskListener) {
            ((OnSetMaskListener) material).setMask(true);
            return material;
        }

        boolean instanced = object instanceof InstancedMesh;
        // The bone count is only compared to _boneCount here; needsUpdate leads to a rebuild for
        // the new variant.
        if (instanced != this.instanced || boneCount != _boneCount) {
            this.instanced = instanced;
            needsUpdate = true;
        }

        // Copying the object's planes makes the mask clip where the object itself clips.
        float[] clippingPlanes = material.getClippingPlanes();
        if (clippingPlanes != null) {
            setClippingPlanes(clippingPlanes);
        }

        return this;
    }

    @Override
    public void onPostRenderObject(Object3D object) {
        Material material = object.getMaterial();

        if (material instanceof OnSetMaskListener) {
            ((OnSetMaskListener) material).setMask(false);
        }

        // Clears planes copied in onPreRenderObject so they do not carry over to the next object.
        if (getClippingPlanes() != null) {
            setClippingPlanes((float[]) null);
        }
    }

    public interface OnSetMaskListener {
        void setMask(boolean enabled);
    }
}
