package com.pelmerio.bricks3dengine.renderer.shader;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.pelmerio.bricks3dengine.camera.Camera;
import com.pelmerio.bricks3dengine.core.ColorUtils;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.ShaderMaterial;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.SkinnedMesh;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.scene.Fog;

/**
 * Uniform locations of one program and the upload of the values every material shares. setup
 * runs when a draw switches to the program (camera, lights, fog, target size), assign before each
 * object (matrices, colour, bones, the material's own uniforms). Subclasses add their material's
 * uniforms in onProgramChanged and assign. A location of -1 (a uniform the program lacks) is
 * ignored by GL.
 */
public class MaterialUniforms {
    protected final int programId;
    private final int viewMatrix;
    private final int projectionMatrix;
    private final int cameraPosition;
    private final int modelMatrix;
    private final int modelViewMatrix;
    private final int normalMatrix;
    private final int color;
    private final int opacity;
    private final int colors;
    private final int clippingPlanes;
    private final int boneMatrices;
    private final int fogColor;
    private final int fogNearFar;
    private final int resolution;
    private final int cameraNearFar;
    private final int[] lights;
    private final float[] modelView = new float[16];
    private final float[] normal = new float[9];
    private Camera camera;

    public MaterialUniforms(int programId) {
        this.programId = programId;
        viewMatrix = location("viewMatrix");
        projectionMatrix = location("projectionMatrix");
        cameraPosition = location("cameraPosition");
        modelMatrix = location("modelMatrix");
        modelViewMatrix = location("modelViewMatrix");
        normalMatrix = location("normalMatrix");
        color = location("color");
        opacity = location("opacity");
        colors = location("colors");
        clippingPlanes = location("clippingPlanes");
        boneMatrices = location("boneMatrices");
        fogColor = location("fogColor");
        fogNearFar = location("fogNearFar");
        resolution = location("resolution");
        cameraNearFar = location("cameraNearFar");
        lights = GLRenderer.getLightUniformLocations(programId);
    }

    protected int location(String name) {
        return GLES20.glGetUniformLocation(programId, name);
    }

    /**
     * Uploads what stays the same for every object of this draw, then calls onProgramChanged.
     */
    public final void setup(GLRenderer renderer, Camera camera, Material material) {
        this.camera = camera;
        GLES20.glUniformMatrix4fv(viewMatrix, 1, false, camera.inverseMatrix, 0);
        GLES20.glUniformMatrix4fv(projectionMatrix, 1, false, camera.projectionMatrix, 0);
        GLES20.glUniform3f(cameraPosition, camera.matrix[12], camera.matrix[13], camera.matrix[14]);
        GLES20.glUniform2f(resolution, renderer.getTargetWidth(), renderer.getTargetHeight());
        GLES20.glUniform2f(cameraNearFar, camera.getNear(), camera.getFar());
        renderer.assignLightUniforms(lights);
        Fog fog = renderer.getRenderScene() != null ? renderer.getRenderScene().getFog() : null;
        if (fog != null) {
            ColorUtils.glUniformColor(fogColor, fog.getColor());
            GLES20.glUniform2f(fogNearFar, fog.getStart(), fog.getEnd());
        } else {
            // No fog in the scene: the fog range starts beyond anything drawn.
            GLES20.glUniform2f(fogNearFar, 1e30f, 2e30f);
        }
        onProgramChanged(renderer, camera, material);
    }

    /**
     * Per-program uniforms of a subclass; nothing here.
     */
    public void onProgramChanged(GLRenderer renderer, Camera camera, Material material) {
    }

    public void assign(GLRenderer renderer, Object3D object, Material material) {
        GLES20.glUniformMatrix4fv(modelMatrix, 1, false, object.matrix, 0);
        Matrix.multiplyMM(modelView, 0, camera.inverseMatrix, 0, object.matrix, 0);
        GLES20.glUniformMatrix4fv(modelViewMatrix, 1, false, modelView, 0);
        if (normalMatrix != -1) {
            computeNormalMatrix(modelView, normal);
            GLES20.glUniformMatrix3fv(normalMatrix, 1, false, normal, 0);
        }
        ColorUtils.glUniformColor(color, material.getColor());
        GLES20.glUniform1f(opacity, material.getOpacity());
        float[] materialColors = material.getColors();
        if (materialColors != null) GLES20.glUniform3fv(colors, materialColors.length / 3, materialColors, 0);
        float[] planes = material.getClippingPlanes();
        if (planes != null) GLES20.glUniform4fv(clippingPlanes, planes.length / 4, planes, 0);
        if (object instanceof SkinnedMesh && boneMatrices != -1) {
            SkinnedMesh skinnedMesh = (SkinnedMesh) object;
            GLES20.glUniformMatrix4fv(boneMatrices, skinnedMesh.getBoneCount(), false, skinnedMesh.boneMatrices, 0);
        }
        if (material instanceof ShaderMaterial) {
            ((ShaderMaterial) material).onAssignMaterialUniforms(renderer);
        }
    }

    /**
     * The inverse transpose of the upper 3x3 of m, which keeps normals perpendicular under
     * non-uniform scale. Column-major, like m.
     */
    private static void computeNormalMatrix(float[] m, float[] out) {
        float a = m[0], b = m[4], c = m[8], d = m[1], e = m[5], f = m[9], g = m[2], h = m[6], i = m[10];
        float c0 = e * i - f * h, c1 = f * g - d * i, c2 = d * h - e * g;
        float det = a * c0 + b * c1 + c * c2;
        float inv = det != 0 ? 1f / det : 0;
        // The cofactor matrix over the determinant is the inverse transpose.
        out[0] = c0 * inv;
        out[1] = (c * h - b * i) * inv;
        out[2] = (b * f - c * e) * inv;
        out[3] = c1 * inv;
        out[4] = (a * i - c * g) * inv;
        out[5] = (c * d - a * f) * inv;
        out[6] = c2 * inv;
        out[7] = (b * g - a * h) * inv;
        out[8] = (a * e - b * d) * inv;
    }
}
