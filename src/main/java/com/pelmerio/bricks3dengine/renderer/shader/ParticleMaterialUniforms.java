/*
 * Looks up the particle shader's map, scale and externalForces uniform locations once at
 * construction and then uploads per-draw values to them. onProgramChanged runs when the program is
 * switched and sets the scale uniform. assign first lets the base class do its own uploads, then
 * sends the material's external forces and binds its texture array to the units the renderer hands
 * out.
 */
package com.pelmerio.bricks3dengine.renderer.shader;

import android.opengl.GLES20;

import com.pelmerio.bricks3dengine.camera.Camera;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.ParticleMaterial;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.renderer.GLTextures;

public class ParticleMaterialUniforms extends MaterialUniforms {

    /**
     * Each location is -1 when the linked program has no active uniform of that name, and OpenGL
     * ignores uploads to -1, so a shader may leave any of these out.
     */
    private final int mapId;
    private final int scaleId;
    private final int externalForcesId;

    public ParticleMaterialUniforms(int programId) {
        super(programId);
        mapId = GLES20.glGetUniformLocation(programId, "map");
        scaleId = GLES20.glGetUniformLocation(programId, "scale");
        externalForcesId = GLES20.glGetUniformLocation(programId, "externalForces");
    }

    @Override
    public void onProgramChanged(GLRenderer renderer, Camera camera, Material material) {
        // Scale attenuation uniform
        ParticleMaterial particleMaterial = (ParticleMaterial) material;
        // Instanced particle materials skip this upload, so scale keeps whatever value the program
        // already holds.
        if (!particleMaterial.isInstanced()) {
            // Viewport height times element 5 of the camera's projection matrix: for example, a
            // 1080-pixel-high viewport with element 5 equal to 2 gives 2160.
            GLES20.glUniform1f(scaleId, renderer.viewport.height * camera.projectionMatrix[5]);
        }
    }

    @Override
    public void assign(GLRenderer renderer, Object3D object, Material material) {
        super.assign(renderer, object, material);

        // External forces uniform
        ParticleMaterial particleMaterial = (ParticleMaterial) material;
        GLES20.glUniform3f(externalForcesId,
                particleMaterial.externalForces.x,
                particleMaterial.externalForces.y,
                particleMaterial.externalForces.z);

        // Maps uniform
        int[] textureUnits = renderer.textures.setTextureUnits(mapId, "map", particleMaterial.textures.length);
        for (int i = 0; i < particleMaterial.textures.length; i++) {
            if (particleMaterial.textures[i] != null) {
                GLTextures.bindTexture(particleMaterial.textures[i], textureUnits[i]);
            }
        }
    }
}
