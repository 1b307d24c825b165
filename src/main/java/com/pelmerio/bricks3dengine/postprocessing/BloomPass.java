/*
 * Adds a glow around bright areas of the image in renderTargets[1]. On first render, init sizes a
 * luminance target and a chain of blur targets from the viewport. Each frame, the luminance
 * material keeps only pixels above the threshold. Each mip level then blurs the previous level's
 * output horizontally and then vertically, at half the size of the level before it. Finally, the
 * composite material adds a weighted sum of all levels onto the scene image.
 */
package com.pelmerio.bricks3dengine.postprocessing;

import android.content.Context;

import com.pelmerio.bricks3dengine.camera.Camera;
import com.pelmerio.bricks3dengine.core.StringUtils;
import com.pelmerio.bricks3dengine.material.ShaderMaterial;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.renderer.RenderTarget;
import com.pelmerio.bricks3dengine.renderer.shader.Uniform;
import com.pelmerio.bricks3dengine.scene.Scene;

public class BloomPass extends Pass {

    private ShaderMaterial luminanceMaterial;
    private ShaderMaterial[] separableBlurMaterials;
    private ShaderMaterial compositeMaterial;
    private RenderTarget luminanceRenderTarget;
    /**
     * One pair of targets per mip level; blurYRenderTargets[i] is both the composite's blurTexture
     * i and the input to level i + 1.
     */
    private RenderTarget[] blurXRenderTargets;
    private RenderTarget[] blurYRenderTargets;
    private final Vector2 blurDirectionX = new Vector2(1, 0);
    private final Vector2 blurDirectionY = new Vector2(0, 1);

    private boolean initialized = false;
    private float threshold = 0.8f;
    private float intensity = 1;
    private float radius = 0.5f;
    private int color = 0xFFFFFF;

    private final int numberOfMips;

    public BloomPass(int numberOfMips) {
        // Fewer than two levels is raised to two, so BloomPass(0) and BloomPass(1) both build two
        // levels.
        this.numberOfMips = Math.max(numberOfMips, 2);
    }

    public BloomPass() {
        this(3);
    }

    private void init() {
        if (initialized) {
            return;
        }
        final Context context = manager.renderer.getContext();

        // Sizes are read from the viewport only on first render and are not rebuilt afterwards;
        // integer division drops an odd pixel, so a 1281-wide viewport gives 640.
        int width = manager.renderer.viewport.width / 2;
        int height = manager.renderer.viewport.height / 2;

        luminanceRenderTarget = new RenderTarget(width, height);

        luminanceMaterial = new LuminancePass().getMaterial();

        compositeMaterial = getCompositeMaterial();

        blurXRenderTargets = new RenderTarget[numberOfMips];
        blurYRenderTargets = new RenderTarget[numberOfMips];
        separableBlurMaterials = new ShaderMaterial[numberOfMips];

        // The blur kernel grows by 2 per level while the targets halve: with 3 mips and a 1280x720
        // viewport the levels are 640x360 with kernel 3, 320x180 with 5 and 160x90 with 7.
        int size = 3;

        for (int i = 0; i < numberOfMips; i++) {
            blurXRenderTargets[i] = new RenderTarget(width, height);
            blurYRenderTargets[i] = new RenderTarget(width, height);
            blurXRenderTargets[i].setUseDepthBuffer(false);
            blurYRenderTargets[i].setUseDepthBuffer(false);

            // Each blur result is bound to the composite once here, so the composite shader always
            // reads these same reused targets.
            compositeMaterial.uniform("blurTexture" + i).value = blurYRenderTargets[i];

            separableBlurMaterials[i] = new SeparableBlurPass(context).getMaterial();

            separableBlurMaterials[i].defines.put("KERNEL_SIZE", size);
            ((Vector2) separableBlurMaterials[i].uniform("texSize").value).set(1f / width, 1f / height);

            width /= 2;
            height /= 2;

            size += 2;
        }

        initialized = true;
    }

    @Override
    public synchronized void render(Scene scene, Camera camera, RenderTarget[] renderTargets) {
        if (!initialized) {
            init();
        }

        if (manager.needsRenderToReadBuffer) {
            manager.renderToReadBuffer(scene, camera);
        }

        manager.renderer.setBackgroundEnabled(false);
        // The caller's clear color is saved and replaced by opaque white only for the offscreen
        // passes; it and the background are restored before the composite draw.
        int clearColor = manager.renderer.getClearColor();
        manager.renderer.setClearColor(0xFFFFFFFF);

        luminanceMaterial.uniform("sceneTexture").value = renderTargets[1];
        luminanceMaterial.uniform("threshold").value = threshold;
        manager.quad.setMaterial(luminanceMaterial);
        manager.renderer.drawFrame(manager.scene, manager.camera, luminanceRenderTarget);
        // Depth of the luminance target is discarded right after drawing, since no later step
        // reads it.
        luminanceRenderTarget.invalidate(RenderTarget.Attachment.DEPTH);

        // Level 0 reads the thresholded image and every later level reads the previous level's
        // vertical result, so coarser levels blur an already blurred image.
        RenderTarget inputRenderTarget = luminanceRenderTarget;
        for (int i = 0; i < numberOfMips; i++) {
            manager.quad.setMaterial(separableBlurMaterials[i]);

            separableBlurMaterials[i].uniform("sceneTexture").value = inputRenderTarget;
            separableBlurMaterials[i].uniform("direction").value = blurDirectionX;
            manager.renderer.drawFrame(manager.scene, manager.camera, blurXRenderTargets[i]);

            separableBlurMaterials[i].uniform("sceneTexture").value = blurXRenderTargets[i];
            separableBlurMaterials[i].uniform("direction").value = blurDirectionY;
            manager.renderer.drawFrame(manager.scene, manager.camera, blurYRenderTargets[i]);

            inputRenderTarget = blurYRenderTargets[i];
        }

        manager.renderer.setClearColor(clearColor);
        manager.renderer.setBackgroundEnabled(true);

        compositeMaterial.setColor(color);
        compositeMaterial.uniform("sceneTexture").value = renderTargets[1];
        compositeMaterial.uniform("bloomIntensity").value = intensity;
        compositeMaterial.uniform("bloomRadius").value = radius;
        manager.quad.setMaterial(compositeMaterial);
        manager.renderer.drawFrame(manager.scene, manager.camera, renderToScreen ? null : renderTargets[0]);
    }

    public float getThreshold() {
        return threshold;
    }

    public void setThreshold(float threshold) {
        // Clamped to [0,1], so 1.5 is stored as 1; intensity and radius are stored without limits.
        this.threshold = Mathf.clamp01(threshold);
    }

    public float getIntensity() {
        return intensity;
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }

    public float getRadius() {
        return radius;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    private ShaderMaterial getCompositeMaterial() {
        // One sampler declaration per mip level, matching the blurTexture uniforms added below and
        // bound in init.
        final String[] varyings = new String[numberOfMips];
        for (int i = 0; i < numberOfMips; i++) {
            varyings[i] = "uniform sampler2D blurTexture" + i + ";";
        }

        final String[] bloomInputs = new String[numberOfMips];
        // Level i gets weight mix(1 + totalFactor - factor, factor, bloomRadius). With 3 mips the
        // weights are 1, 0.667, 0.333 at radius 0 and 0.333, 0.667, 1 at radius 1, so a larger
        // radius moves weight from the finest level to the coarsest. These factors are written
        // into the shader source as literals, so the shader matches only this numberOfMips.
        float totalFactor = 1f / numberOfMips;
        float factor = totalFactor;
        for (int i = 0; i < numberOfMips; i++) {
            bloomInputs[i] = "mix(" + (totalFactor + 1 - factor) + ", " + factor + ", bloomRadius) * color * " +
                    "texture2D(blurTexture" + i + ", vUV).rgb";
            factor += totalFactor;
        }

        final ShaderMaterial material = new ShaderMaterial("BloomPassCompositeMaterial");
        material.setFragmentShader(
                "uniform sampler2D sceneTexture;",
                StringUtils.join(varyings),
                "uniform float bloomIntensity;",
                "uniform float bloomRadius;",
                "uniform vec3 color;",
                "varying vec2 vUV;",
                "void main() {",
                "vec3 bloomColor = bloomIntensity * (" + StringUtils.join(bloomInputs, '+') + ");",
                "gl_FragColor = vec4(texture2D(sceneTexture, vUV).rgb + bloomColor, 1.0);",
                "}"
        );
        material.setDepthTest(false);
        material.setDepthWrite(false);

        material.addUniform("sceneTexture", Uniform.Type.t);
        for (int i = 0; i < numberOfMips; i++) {
            material.addUniform("blurTexture" + i, Uniform.Type.t);
        }
        material.addUniform("bloomIntensity", Uniform.Type.f, intensity);
        material.addUniform("bloomRadius", Uniform.Type.f, radius);

        return material;
    }

}
