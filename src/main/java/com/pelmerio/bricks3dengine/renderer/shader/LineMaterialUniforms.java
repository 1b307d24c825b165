/*
 * Per object, this runs the shared MaterialUniforms.assign and then sets the GL line width and the
 * dash and gap uniforms, whose locations are looked up once in the constructor.
 */
package com.pelmerio.bricks3dengine.renderer.shader;

import android.opengl.GLES20;

import com.pelmerio.bricks3dengine.material.LineMaterial;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;

/**
 * Dash and gap sizes of dashed lines; the line width is GL state, set here too.
 */
public class LineMaterialUniforms extends MaterialUniforms {
    private final int dashSize;
    private final int gapSize;

    public LineMaterialUniforms(int programId) {
        super(programId);
        dashSize = location("dashSize");
        gapSize = location("gapSize");
    }

    @Override
    public void assign(GLRenderer renderer, Object3D object, Material material) {
        super.assign(renderer, object, material);
        // The cast is unchecked, so any material other than a LineMaterial throws
        // ClassCastException.
        LineMaterial lineMaterial = (LineMaterial) material;
        // Line width is global GL state, not a uniform, so it stays in effect for later draws
        // until something changes it.
        GLES20.glLineWidth(lineMaterial.getLineWidth());
        GLES20.glUniform1f(dashSize, lineMaterial.getDashSize());
        GLES20.glUniform1f(gapSize, lineMaterial.getGapSize());
    }
}
