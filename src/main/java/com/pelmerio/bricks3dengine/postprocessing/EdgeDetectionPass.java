/*
 * Draws outlines over the scene by running a Sobel filter on an image of surface normals. Each
 * frame the scene is drawn with a normal override material into a full-size target, copied down to
 * half size, and filtered into an edge target whose color and alpha both carry the gradient
 * strength. The scene image is then written to the output, either by drawing the scene or by
 * copying renderTargets[1], and the edge image is blended over it. Targets and materials are
 * created once, on first render, from the viewport size.
 */
package com.pelmerio.bricks3dengine.postprocessing;

import com.pelmerio.bricks3dengine.camera.Camera;
import com.pelmerio.bricks3dengine.material.NormalMaterial;
import com.pelmerio.bricks3dengine.material.ShaderMaterial;
import com.pelmerio.bricks3dengine.renderer.RenderTarget;
import com.pelmerio.bricks3dengine.renderer.shader.Uniform;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.bricks3dengine.texture.Format;

public class EdgeDetectionPass extends Pass {

    private RenderTarget normalRenderTarget;
    private RenderTarget normalDownSampleRenderTarget;
    private RenderTarget edgeDetectionRenderTarget;
    private ShaderMaterial edgeDetectionMaterial;
    private ShaderMaterial overlayMaterial;
    private final NormalMaterial normalMaterial = new NormalMaterial();
    private ShaderMaterial copyMaterial;
    private int color = 0xFFFFFF;
    /**
     * Scales edge color and alpha in the overlay shader; it does not change how many pixels an
     * edge covers.
     */
    private float lineWidth = 1f;
    private boolean initialized = false;

    @Override
    public void render(Scene scene, Camera camera, RenderTarget[] renderTargets) {
        if (!initialized) {
            init();
        }

        manager.renderer.setBackgroundEnabled(false);
        int clearColor = manager.renderer.getClearColor();
        // Offscreen passes run with the background off and an opaque white clear color; both are
        // restored before the output is written.
        manager.renderer.setClearColor(0xFFFFFFFF);

        scene.setOverrideMaterial(normalMaterial);
        manager.renderer.drawFrame(scene, camera, normalRenderTarget);
        // The override is cleared at once, otherwise the later scene draw into the output would
        // also render normals.
        scene.setOverrideMaterial(null);

        manager.quad.setMaterial(copyMaterial);
        copyMaterial.uniform("sceneTexture").value = normalRenderTarget;
        // The Sobel filter reads this half-size copy, and its texel offsets in invRes are computed
        // for that size.
        manager.renderer.drawFrame(manager.scene, manager.camera, normalDownSampleRenderTarget);

        manager.quad.setMaterial(edgeDetectionMaterial);
        edgeDetectionMaterial.uniform("sceneTexture").value = normalDownSampleRenderTarget;
        edgeDetectionMaterial.setColor(color);
        manager.renderer.drawFrame(manager.scene, manager.camera, edgeDetectionRenderTarget);

        manager.renderer.setClearColor(clearColor);
        manager.renderer.setBackgroundEnabled(true);

        RenderTarget renderTarget = renderToScreen ? null : renderTargets[0];
        // If the manager's read buffer is not yet filled, the scene is drawn straight into the
        // output and the flag is cleared because the scene has now been drawn; otherwise
        // renderTargets[1] is copied in.
        if (manager.needsRenderToReadBuffer) {
            manager.renderer.drawFrame(scene, camera, renderTarget);
            manager.needsRenderToReadBuffer = false;
        } else {
            manager.quad.setMaterial(copyMaterial);
            copyMaterial.uniform("sceneTexture").value = renderTargets[1];
            manager.renderer.drawFrame(manager.scene, manager.camera, renderTarget);
        }

        // The overlay goes onto the same target just written, and its transparent, premultiplied
        // material blends the edges over the scene image.
        manager.quad.setMaterial(overlayMaterial);
        overlayMaterial.uniform("lineWidth").value = lineWidth;
        manager.renderer.drawFrame(manager.scene, manager.camera, renderTarget, false);
    }

    private void init() {
        if (initialized) {
            return;
        }

        manager.renderer.getContext();

        // Edge and downsample targets are half the viewport, rounded down; the normals target is
        // full size and is the only one of the three that keeps a depth buffer, as it is the only
        // one the 3D scene is drawn into.
        final int w = manager.renderer.viewport.width / 2;
        final int h = manager.renderer.viewport.height / 2;

        edgeDetectionRenderTarget = new RenderTarget(w, h);
        edgeDetectionRenderTarget.setUseDepthBuffer(false);

        normalRenderTarget = new RenderTarget(manager.renderer.viewport.width, manager.renderer.viewport.height);
        normalRenderTarget.setFormat(Format.RGB8);

        normalDownSampleRenderTarget = new RenderTarget(w, h);
        normalDownSampleRenderTarget.setFormat(Format.RGB8);
        normalDownSampleRenderTarget.setUseDepthBuffer(false);

        edgeDetectionMaterial = getEdgeDetectionMaterial(w, h);
        copyMaterial = new CopyPass().getMaterial();

        overlayMaterial = getOverlayMaterial();
        // Bound once; edgeDetectionRenderTarget is reused every frame.
        overlayMaterial.uniform("edgeTexture").value = edgeDetectionRenderTarget;

        initialized = true;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    /**
     * w and h are written into the shader source as invRes (a width of 640 gives 0.0015625), so
     * the material fits only the target size it was built for.
     */
    private ShaderMaterial getEdgeDetectionMaterial(int w, int h) {
        final ShaderMaterial material = new ShaderMaterial("EdgeDetectionPassMaterial");
        // Each of the 9 neighbours is reduced to luma and weighted by Gx and Gy, and G is the
        // length of the two sums. Over a flat region all nine lumas match, both sums are 0 and the
        // output is transparent black. Because alpha equals G, only edges show through the
        // overlay.
        material.setFragmentShader(
                "uniform sampler2D sceneTexture;",
                "uniform vec3 color;",
                "varying vec2 vUV;",
                "const mat3 Gx = mat3(-1.0, -2.0, -1.0,  0.0, 0.0, 0.0,  1.0, 2.0, 1.0);",
                "const mat3 Gy = mat3(-1.0,  0.0,  1.0, -2.0, 0.0, 2.0, -1.0, 0.0, 1.0);",
                "const vec3 luma = vec3(0.299, 0.587, 0.114);",
                "const vec2 invRes = vec2(" + (1f / w) + ", " + (1f / h) + ");",
                "void main() {",
                "float tx0y0 = dot(texture2D(sceneTexture, vUV + invRes * vec2(-1.0, -1.0)).rgb, luma);",
                "float tx0y1 = dot(texture2D(sceneTexture, vUV + invRes * vec2(-1.0,  0.0)).rgb, luma);",
                "float tx0y2 = dot(texture2D(sceneTexture, vUV + invRes * vec2(-1.0,  1.0)).rgb, luma);",
                "float tx1y0 = dot(texture2D(sceneTexture, vUV + invRes * vec2( 0.0, -1.0)).rgb, luma);",
                "float tx1y1 = dot(texture2D(sceneTexture, vUV + invRes * vec2( 0.0,  0.0)).rgb, luma);",
                "float tx1y2 = dot(texture2D(sceneTexture, vUV + invRes * vec2( 0.0,  1.0)).rgb, luma);",
                "float tx2y0 = dot(texture2D(sceneTexture, vUV + invRes * vec2( 1.0, -1.0)).rgb, luma);",
                "float tx2y1 = dot(texture2D(sceneTexture, vUV + invRes * vec2( 1.0,  0.0)).rgb, luma);",
                "float tx2y2 = dot(texture2D(sceneTexture, vUV + invRes * vec2( 1.0,  1.0)).rgb, luma);",
                "float valueGx = Gx[0][0] * tx0y0 + Gx[1][0] * tx1y0 + Gx[2][0] * tx2y0 + ",
                "Gx[0][1] * tx0y1 + Gx[1][1] * tx1y1 + Gx[2][1] * tx2y1 + ",
                "Gx[0][2] * tx0y2 + Gx[1][2] * tx1y2 + Gx[2][2] * tx2y2; ",
                "float valueGy = Gy[0][0] * tx0y0 + Gy[1][0] * tx1y0 + Gy[2][0] * tx2y0 + ",
                "Gy[0][1] * tx0y1 + Gy[1][1] * tx1y1 + Gy[2][1] * tx2y1 + ",
                "Gy[0][2] * tx0y2 + Gy[1][2] * tx1y2 + Gy[2][2] * tx2y2; ",
                "float G = sqrt((valueGx * valueGx) + (valueGy * valueGy));",
                "gl_FragColor = vec4(color, 1.0) * vec4(G);",
                "}"
        );
        material.addUniform("sceneTexture", Uniform.Type.t);
        material.setDepthWrite(false);
        material.setDepthTest(false);
        return material;
    }

    private ShaderMaterial getOverlayMaterial() {
        final ShaderMaterial material = new ShaderMaterial("EdgeDetectionPassOverlayMaterial");
        // Output is the edge color scaled by lineWidth in all four channels; for example,
        // lineWidth 2 doubles both the brightness and the opacity of an edge before blending.
        material.setFragmentShader(
                "varying vec2 vUV;",
                "uniform sampler2D edgeTexture;",
                "uniform float lineWidth;",
                "void main() {",
                "vec4 edgeColor = texture2D(edgeTexture, vUV);",
                "gl_FragColor = vec4(lineWidth * edgeColor);",
                "}"
        );
        material.setDepthTest(false);
        material.setDepthWrite(false);
        material.setTransparent(true);
        material.setPremultipliedAlpha(true);

        material.addUniform("edgeTexture", Uniform.Type.t);
        material.addUniform("lineWidth", Uniform.Type.f, lineWidth);
        return material;
    }

}
