/*
 * Computes screen-space ambient occlusion and blends it over the scene image. Each render draws
 * the scene with a normal override material into a downsampled target that has a depth texture. It
 * then runs the occlusion shader on a full-screen quad into an R8 target, box-blurs that into a
 * second R8 target, puts the scene image into the output, and blends the blurred occlusion over it
 * with multiply blending. The kernel and the 4x4 noise texture are made in the constructor.
 * Targets and materials are made on the first render, from the viewport and settings of that
 * moment.
 */
package com.pelmerio.bricks3dengine.postprocessing;

import com.pelmerio.bricks3dengine.camera.Camera;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.NormalMaterial;
import com.pelmerio.bricks3dengine.material.ShaderMaterial;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.math.Vector4;
import com.pelmerio.bricks3dengine.renderer.RenderTarget;
import com.pelmerio.bricks3dengine.renderer.shader.Uniform;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.bricks3dengine.texture.DataTexture;
import com.pelmerio.bricks3dengine.texture.DepthTexture;
import com.pelmerio.bricks3dengine.texture.Filter;
import com.pelmerio.bricks3dengine.texture.Format;
import com.pelmerio.bricks3dengine.texture.WrapMode;

import java.nio.FloatBuffer;

/**
 * Screen-Space Ambient Occlusion (SSAO) is an effect used in 3D computer graphics to approximate
 * ambient occlusion in real time. It is based on key aspects of accessibility and obscurance and
 * allows us to perceive how exposed each point in a scene is to ambient lighting.
 */
@SuppressWarnings("unused")
public class SSAOPass extends Pass {

    /**
     * x is the radius that scales kernel offsets in view space, and y is the exponent applied to
     * the final value. z (minZ) and w (maxZ) bound how far a sample may lie behind the stored
     * depth and still occlude, measured in the depth the shader gets from
     * viewZToOrthographicDepth. The setters write into this object, and the same object is passed
     * as the shader's parameters uniform.
     */
    private final Vector4 parameters = new Vector4(16, 1, 0.005f, 0.1f);
    /**
     * Blending is off so encoded normals are written as they are.
     */
    private final Material normalMaterial;
    private RenderTarget blurRenderTarget;
    /**
     * Holds normals remapped to 0..1 in RGB, plus a depth texture. All three targets are sized
     * viewport / downsampleRatio in init.
     */
    private RenderTarget normalRenderTarget;
    private RenderTarget ssaoRenderTarget;
    private ShaderMaterial blurMaterial;
    private ShaderMaterial copyMaterial;
    private ShaderMaterial overlayMaterial;
    private ShaderMaterial ssaoMaterial;
    private DataTexture noiseTexture;
    /**
     * Flat xyz triples; its length / 3 sets KERNEL_SIZE in the occlusion shader.
     */
    private float[] kernel;
    /**
     * Once true, targets and materials are never rebuilt, even when the viewport or settings
     * change.
     */
    private boolean initialized = false;
    /**
     * Read only by init, as an integer divisor: 1080 / 2 gives 540 rows, and zero makes init throw
     * ArithmeticException.
     */
    private int downsampleRatio = 2;
    private int blurSize = 4;

    /**
     * Kernel and noise both come from Math.random, so each instance gets its own pattern.
     */
    public SSAOPass(int sampleCount) {
        super();
        this.normalMaterial = new NormalMaterial().setBlending(Material.Blending.NONE);
        this.generateSampleKernel(sampleCount);
        this.generateRandomKernelRotations();
    }

    public SSAOPass() {
        this(16);
    }

    /**
     * Generates a hemispherical sample kernel.
     */
    private void generateSampleKernel(int count) {
        // Generate random hemispherical sample kernel.
        this.kernel = new float[count * 3];
        // x and y in [-1, 1) and z in [0, 1) give directions in the hemisphere around +z, which
        // the shader turns to face the surface normal. Normalizing puts each direction on the unit
        // hemisphere before scaling.
        Vector3 vector = new Vector3();
        for (int i = 0, offset = 0; i < count; i++, offset += 3) {
            vector.x = (float) (Math.random() * 2 - 1);
            vector.y = (float) (Math.random() * 2 - 1);
            vector.z = (float) Math.random();
            vector.normalize();

            // Scale sample, biasing towards center.
            float scale = (float) i / count;
            // With count 16, sample 0 gets 0.1, sample 8 gets 0.1 + 0.9 * 0.25 = 0.325, and sample
            // 15 gets about 0.891.
            scale = Mathf.lerp(0.1f, 1, scale * scale);
            vector.multiply(scale);

            vector.toArray(this.kernel, offset);
        }
    }

    /**
     * Generates random 4x4 texture of normalized 2D vectors that are randomly rotated around the
     * z-axis via the dot product.
     */
    private void generateRandomKernelRotations() {
        Vector3 vector = new Vector3();
        float[] noiseKernel = new float[64];
        // Sixteen random unit directions in the xy plane, one per texel. The shader uses each to
        // rotate the kernel around the normal, so neighbouring pixels sample differently and the
        // blur averages the pattern out. Alpha is filler so that each texel is 4 floats.
        for (int i = 0, offset = 0; i < 16; i++, offset += 4) {
            vector.x = (float) (Math.random() * 2 - 1);
            vector.y = (float) (Math.random() * 2 - 1);
            vector.z = 0;
            vector.normalize();
            noiseKernel[offset] = vector.x;
            noiseKernel[offset + 1] = vector.y;
            noiseKernel[offset + 2] = vector.z;
            noiseKernel[offset + 3] = 1;
        }
        this.noiseTexture = new DataTexture(
                FloatBuffer.wrap(noiseKernel), 4, 4, Format.FLOAT);
        // REPEAT lets the shader read at vUV * noiseScale, which tiles the texture once every 4
        // target pixels.
        this.noiseTexture.setWrapMode(WrapMode.REPEAT);
    }

    /**
     * @return The current downsample ratio.
     */
    public int getDownsampleRatio() {
        return downsampleRatio;
    }

    /**
     * Changes the downsample ratio of the effect. The default is 2.
     *
     * @param value The downsample ratio.
     */
    public void setDownsampleRatio(int value) {
        this.downsampleRatio = value;
    }

    /**
     * @return The current size of the blur kernel (width and height).
     */
    public int getBlurSize() {
        return blurSize;
    }

    /**
     * The blur material reads this value only once, when the effect is initialized (see init).
     *
     * @param value The size of the blur kernel to apply.
     */
    public void setBlurSize(int value) {
        this.blurSize = value;
    }

    /**
     * Changes the sampling radius. By default, this is set to 16.
     *
     * @return The current sampling radius.
     */
    public float getRadius() {
        return this.parameters.x;
    }

    public void setRadius(float value) {
        // The radius also scales the range check, which fades a sample once the depth difference
        // exceeds the radius.
        this.parameters.x = value;
    }

    /**
     * Changes the hard minimum distance of the linear near plane.
     *
     * @return The current linear near plane minimum distance.
     */
    public float getMinZ() {
        return this.parameters.z;
    }

    /**
     * A sample counts only when the stored depth is at least minZ smaller than the sample's own
     * depth.
     */
    public void setMinZ(float value) {
        this.parameters.z = value;
    }

    /**
     * Changes the hard maximum distance of the linear far plane.
     *
     * @return The current linear far plane maximum distance.
     */
    public float getMaxZ() {
        return this.parameters.w;
    }

    /**
     * A sample counts only when its depth exceeds the stored depth by no more than maxZ, so
     * far-off occluders are ignored.
     */
    public void setMaxZ(float value) {
        this.parameters.w = value;
    }

    /**
     * @return The power of the ambient occlusion effect.
     */
    public float getPower() {
        return this.parameters.y;
    }

    /**
     * The final output is pow(unoccluded fraction, power): 0.5 with power 2 becomes 0.25, a darker
     * result.
     */
    public void setPower(float power) {
        this.parameters.y = power;
    }

    /**
     * Initializes the render targets and shader materials used by this effect.
     */
    private void init() {
        if (this.initialized) {
            return;
        }
        // The viewport is read once: 1920x1080 with ratio 2 makes every target 960x540.
        int width = manager.renderer.viewport.width / this.downsampleRatio;
        int height = manager.renderer.viewport.height / this.downsampleRatio;

        this.normalRenderTarget = new RenderTarget(width, height);
        this.normalRenderTarget.setFormat(Format.RGB8);
        // Depth goes to a texture so the occlusion shader can sample it.
        this.normalRenderTarget.setDepthTexture(new DepthTexture(width, height));

        this.ssaoMaterial = this.getSSAOMaterial();
        this.ssaoMaterial.uniform("normalTexture").value = this.normalRenderTarget;
        this.ssaoMaterial.uniform("depthTexture").value = this.normalRenderTarget.getDepthTexture();
        // noiseScale, set on the next line, counts 4-pixel tiles, giving 240x135 for a 960x540
        // target.
        this.ssaoMaterial.uniform("noiseTexture").value = this.noiseTexture;
        ((Vector2) this.ssaoMaterial.uniform("noiseScale").value).set(width / 4f, height / 4f);

        this.ssaoRenderTarget = new RenderTarget(width, height);
        this.ssaoRenderTarget.setFormat(Format.R8);
        this.ssaoRenderTarget.setFilter(Filter.NEAREST);
        // Only full-screen quads are drawn here, so no depth buffer is needed.
        this.ssaoRenderTarget.setUseDepthBuffer(false);

        this.blurMaterial = this.getBlurMaterial();
        // texSize, set on the next line, is one texel (1/960 by 1/540 in the example), so the blur
        // steps in whole texels.
        this.blurMaterial.uniform("ssaoTexture").value = this.ssaoRenderTarget;
        ((Vector2) this.blurMaterial.uniform("texSize").value).set(1f / width, 1f / height);

        this.blurRenderTarget = new RenderTarget(width, height);
        this.blurRenderTarget.setFormat(Format.R8);
        this.blurRenderTarget.setFilter(Filter.NEAREST);
        this.blurRenderTarget.setUseDepthBuffer(false);

        // Only the material of a new CopyPass is kept; render uses it to copy renderTargets[1]
        // into the output.
        this.copyMaterial = new CopyPass().getMaterial();

        this.overlayMaterial = this.getOverlayMaterial();
        this.overlayMaterial.uniform("ssaoTexture").value = this.blurRenderTarget;

        this.initialized = true;
    }

    @Override
    public void render(Scene scene, Camera camera, RenderTarget[] renderTargets) {
        // The first call builds everything; later calls reuse it.
        if (!this.initialized) {
            this.init();

        }
        // The background is turned off and the clear colour swapped so that empty pixels hold a
        // normal facing the camera. Afterwards the clear colour is restored and the background
        // turned back on.
        manager.renderer.setBackgroundEnabled(false);
        int clearColor = manager.renderer.getClearColor();
        // Encoded normal pointing towards the camera.
        manager.renderer.setClearColor(0xFF7777FF);
        // The override is cleared again, or the scene redraw below would draw normals.
        scene.setOverrideMaterial(this.normalMaterial);
        manager.renderer.drawFrame(scene, camera, this.normalRenderTarget);
        scene.setOverrideMaterial(null);
        manager.renderer.setClearColor(clearColor);
        manager.renderer.setBackgroundEnabled(true);

        manager.quad.setMaterial(this.ssaoMaterial);
        // Camera matrices and near/far are refreshed every frame. The quad is drawn with the
        // manager's own scene and camera, not the user's.
        this.ssaoMaterial.uniform("cameraProjectionMatrix").value = camera.projectionMatrix;
        this.ssaoMaterial.uniform("cameraInvProjectionMatrix").value = camera.inverseProjectionMatrix;
        ((Vector2) this.ssaoMaterial.uniform("cameraNearFar").value)
                .set(camera.getNear(), camera.getFar());
        manager.renderer.drawFrame(manager.scene, manager.camera, this.ssaoRenderTarget);

        manager.quad.setMaterial(this.blurMaterial);
        manager.renderer.drawFrame(manager.scene, manager.camera, this.blurRenderTarget);

        RenderTarget outputRenderTarget = this.renderToScreen ? null : renderTargets[0];

        // With the flag set, the scene is drawn straight into the output and the flag is cleared;
        // otherwise the image in renderTargets[1] is copied. Either way, the output holds the
        // scene before the overlay.
        if (manager.needsRenderToReadBuffer) {
            manager.renderer.drawFrame(scene, camera, outputRenderTarget);
            manager.needsRenderToReadBuffer = false;

        } else {
            manager.quad.setMaterial(this.copyMaterial);
            this.copyMaterial.uniform("sceneTexture").value = renderTargets[1];
            manager.renderer.drawFrame(manager.scene, manager.camera, outputRenderTarget);
        }
        // This is the last step: multiply blending scales what the output already holds by the
        // blurred occlusion.
        manager.quad.setMaterial(this.overlayMaterial);
        manager.renderer.drawFrame(manager.scene, manager.camera, outputRenderTarget, false);
    }

    private ShaderMaterial getSSAOMaterial() {
        ShaderMaterial material = new ShaderMaterial("SSAOPassMaterial");

        // Per pixel, the shader rebuilds the view-space position from depth, decodes the normal to
        // -1..1, and makes the noise vector perpendicular to it as the tangent, so kernel z
        // follows the normal. Each sample is scaled by radius and projected to UV. It counts when
        // the stored depth there is smaller than its own by between minZ and maxZ, multiplied by
        // the range check. With 4 of 16 samples counted, the result is 1 - 4/16 = 0.75 before the
        // power.
        material.setFragmentShader(
                "uniform sampler2D normalTexture;",
                "uniform sampler2D depthTexture;",

                "uniform sampler2D noiseTexture;",
                "uniform vec3 kernel[KERNEL_SIZE];",
                "uniform vec2 noiseScale;",

                "uniform vec2 cameraNearFar;",
                "uniform mat4 cameraProjectionMatrix;",
                "uniform mat4 cameraInvProjectionMatrix;",
                "uniform vec4 parameters;",

                "varying vec2 vUV;",

                "#include <utils>",

                "vec3 getViewPosition(highp sampler2D depthMap, vec2 uv, float near, float far, mat4 projectionMatrix, mat4 inverseProjectionMatrix) {",
                "float depth = texture2D(depthMap, uv).r;",

                "float viewZ = perspectiveDepthToViewZ(depth, near, far);",
                "float clipW = projectionMatrix[2][3] * viewZ + projectionMatrix[3][3];",
                "vec4 clipPosition = vec4((vec3(uv, depth) - 0.5) * 2.0, 1.0);",
                "clipPosition *= clipW;",// Unproject.

                "return (inverseProjectionMatrix * clipPosition).xyz;",
                "}",

                "void main() {",
                "vec3 originPos = getViewPosition(depthTexture, vUV, cameraNearFar.x, cameraNearFar.y, cameraProjectionMatrix, cameraInvProjectionMatrix);",

                "vec3 normal = texture2D(normalTexture, vUV).rgb * 2.0 - 1.0;",
                "vec3 random = texture2D(noiseTexture, vUV * noiseScale).xyz;",

                // Compute matrix used to reorient a kernel vector.
                "vec3 tangent = normalize(random - normal * dot(random, normal));",
                "vec3 bitangent = cross(normal, tangent);",
                "mat3 kernelMatrix = mat3(tangent, bitangent, normal);",

                "float occlusion = 0.0;",
                "float originDepth = viewZToOrthographicDepth(originPos.z, cameraNearFar.x, cameraNearFar.y);",
                "float minZ = parameters.z;",
                "float maxZ = parameters.w;",

                "for (int i = 0; i < KERNEL_SIZE; i++) {",
                // Reorient sample vector in view space then calculate sample position.
                "vec3 samplePos = kernelMatrix * kernel[i];",
                "samplePos = samplePos * parameters.x + originPos;",

                // Project point and calculate NDC.
                "vec4 offsetUV = cameraProjectionMatrix * vec4(samplePos, 1.0);",
                "offsetUV /= offsetUV.w;",
                "offsetUV.xy = offsetUV.xy * 0.5 + 0.5;",

                "float depth = readDepth(depthTexture, offsetUV.xy, cameraNearFar.x, cameraNearFar.y);",

                "float sampleDepth = viewZToOrthographicDepth(samplePos.z, cameraNearFar.x, cameraNearFar.y);",
                "float rangeCheck = smoothstep(0.0, 1.0, parameters.x / abs(originDepth - depth));",

                "occlusion += step(depth, sampleDepth - minZ) * step(sampleDepth, depth + maxZ) * rangeCheck;",
                "}",

                "occlusion = 1.0 - clamp(occlusion / float(KERNEL_SIZE), 0.0, 1.0);",
                "gl_FragColor = vec4(pow(occlusion, parameters.y));",
                "}"
        );
        // 48 floats give KERNEL_SIZE 16, which matches the kernel array uniform.
        material.defines.put("KERNEL_SIZE", this.kernel.length / 3);
        material.addUniform("normalTexture", Uniform.Type.t);
        material.addUniform("depthTexture", Uniform.Type.t);

        material.addUniform("noiseTexture", Uniform.Type.t);
        material.addUniform("noiseScale", Uniform.Type.v2, new Vector2());
        material.addUniform("kernel", Uniform.Type.fv3, this.kernel);
        material.addUniform("parameters", Uniform.Type.v4, this.parameters);

        material.addUniform("cameraNearFar", Uniform.Type.v2, new Vector2());
        material.addUniform("cameraProjectionMatrix", Uniform.Type.m4);
        material.addUniform("cameraInvProjectionMatrix", Uniform.Type.m4);

        material.setBlending(Material.Blending.NONE);
        material.setPrecision(Material.Precision.HIGHP);
        return material;
    }

    private ShaderMaterial getBlurMaterial() {
        ShaderMaterial material = new ShaderMaterial("SSAOPassBlurMaterial");
        // Box blur over a BLUR_SIZE square centred on the pixel. For size 4, hlim is -1.5, giving
        // offsets from -1.5 to 1.5 texels on each axis and 16 reads divided by blurSize squared.
        // The default size of 4 matches the noise tile.
        material.setFragmentShader(
                "uniform sampler2D ssaoTexture;",

                "uniform vec2 texSize;",
                "uniform int blurSize;",

                "varying vec2 vUV;",

                "void main() {",
                "float result = 0.0;",
                "float hlim = float(-blurSize) * 0.5 + 0.5;",
                "for (int x = 0; x < BLUR_SIZE; x++) {",
                "for (int y = 0; y < BLUR_SIZE; y++) {",
                "vec2 offset = (vec2(float(x) + hlim, float(y) + hlim)) * texSize;",
                "result += texture2D(ssaoTexture, vUV + offset).r;",
                "}",
                "}",
                "gl_FragColor = vec4(result / float(blurSize * blurSize));",
                "}"
        );
        material.addUniform("ssaoTexture", Uniform.Type.t);
        material.addUniform("texSize", Uniform.Type.v2, new Vector2());
        // Feeds hlim and the divisor; it matches BLUR_SIZE because both are taken from blurSize at
        // the same time.
        material.addUniform("blurSize", Uniform.Type.i, this.blurSize);
        // GLSL ES loop bounds must be constant, so the blur size is also compiled in.
        material.defines.put("BLUR_SIZE", this.blurSize);
        material.setBlending(Material.Blending.NONE);
        return material;
    }

    private ShaderMaterial getOverlayMaterial() {
        ShaderMaterial material = new ShaderMaterial("SSAOPassOverlayMaterial");
        // Writes the occlusion to all four channels for the multiply blend set below.
        material.setFragmentShader(
                "varying vec2 vUV;",
                "uniform sampler2D ssaoTexture;",
                "void main() {",
                "gl_FragColor = vec4(texture2D(ssaoTexture, vUV).r);",
                "}"
        );
        material.setDepthTest(false);
        material.setDepthWrite(false);
        material.setTransparent(true);
        material.setPremultipliedAlpha(true);
        material.setBlending(Material.Blending.MULTIPLY);
        material.addUniform("ssaoTexture", Uniform.Type.t);
        return material;
    }
}
