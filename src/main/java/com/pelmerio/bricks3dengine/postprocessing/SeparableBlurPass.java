/*
 * One-dimensional Gaussian blur run as a ShaderPass. Each pixel averages itself and KERNEL_SIZE -
 * 1 neighbours on each side along direction, stepping texSize per tap, so blurring both axes takes
 * two passes with different directions. Neither direction nor texSize is filled by render; the
 * caller sets them through getMaterial.
 */
package com.pelmerio.bricks3dengine.postprocessing;

import android.content.Context;

import com.pelmerio.bricks3dengine.material.ShaderMaterial;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.renderer.shader.Uniform;

@SuppressWarnings("unused")
public class SeparableBlurPass extends ShaderPass {

    public SeparableBlurPass(Context context) {
        super(context);
    }

    @Override
    protected ShaderMaterial createMaterial(Context context) {
        ShaderMaterial material = new ShaderMaterial("SeparableBlurPassMaterial");
        // gaussian.x is the current weight, starting at 1/(sqrt(2 pi) sigma). Each step multiplies
        // it by gaussian.y and multiplies y by gaussian.z, which walks through exp(-i*i/(2
        // sigma^2)). For sigma 3, the relative weights are 1, 0.946 and 0.801.
        material.setFragmentShader(
                "varying vec2 vUV;",
                "uniform sampler2D sceneTexture;",
                "uniform vec2 texSize;",
                "uniform vec2 direction;",

                "const float PI = 3.14159265;",

                "void main() {",
                "float sigma = float(KERNEL_SIZE);",
                "vec3 gaussian = vec3(0.0);",
                "gaussian.x = 1.0 / (sqrt(2.0 * PI) * sigma);",
                "gaussian.y = exp(-0.5 / (sigma * sigma));",
                "gaussian.z = gaussian.y * gaussian.y;",

                "vec3 colorSum = texture2D(sceneTexture, vUV).rgb * gaussian.x;",
                "float coefficientSum = gaussian.x;",
                "gaussian.xy *= gaussian.yz;",

                "for (int i = 1; i < KERNEL_SIZE; i++) {",
                "vec2 offset = float(i) * texSize * direction;",
                "colorSum += texture2D(sceneTexture, vUV - offset).rgb * gaussian.x;",
                "colorSum += texture2D(sceneTexture, vUV + offset).rgb * gaussian.x;",
                "coefficientSum += 2.0 * gaussian.x;",
                "gaussian.xy *= gaussian.yz;",
                "}",

                "gl_FragColor = vec4(colorSum / coefficientSum, 1.0);",
                "}"
        );
        material.addUniform("sceneTexture", Uniform.Type.t);
        material.addUniform("texSize", Uniform.Type.v2, new Vector2());
        material.addUniform("direction", Uniform.Type.v2);
        // KERNEL_SIZE is both the loop bound and sigma. At 3 it takes 5 taps: the centre and 2 on
        // each side. Weights are updated incrementally and divided by their sum, so brightness is
        // preserved. GLSL ES loop bounds must be constant, so it is compiled in.
        material.defines.put("KERNEL_SIZE", 3);
        return material;
    }
}
