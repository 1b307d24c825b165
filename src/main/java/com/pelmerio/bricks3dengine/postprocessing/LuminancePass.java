/*
 * Keeps pixels whose weighted luminance passes a threshold and turns the rest into transparent
 * black; BloomPass uses its material as the bright-pass step.
 */
package com.pelmerio.bricks3dengine.postprocessing;

import android.content.Context;

import com.pelmerio.bricks3dengine.material.ShaderMaterial;
import com.pelmerio.bricks3dengine.renderer.shader.Uniform;

public class LuminancePass extends ShaderPass {

    public LuminancePass() {
        super(null);
    }

    public void setThreshold(float threshold) {
        material.uniform("threshold").value = threshold;
    }

    @Override
    protected ShaderMaterial createMaterial(Context context) {
        final ShaderMaterial material = new ShaderMaterial("LuminancePassMaterial");
        // smoothstep gives a 0.01-wide soft edge: with threshold 0.8, luminance 0.79 gives 0,
        // luminance 0.805 gives half, and 0.81 or more keeps the texel unchanged.
        material.setFragmentShader(
                "uniform sampler2D sceneTexture;",
                "uniform float threshold;",
                "varying vec2 vUV;",
                "const vec3 weight = vec3(0.2125, 0.7154, 0.0721);",
                "void main() {",
                "vec4 textureColor = texture2D(sceneTexture, vUV);",
                "float luminance = dot(textureColor.rgb, weight);",
                "float alpha = smoothstep(threshold, threshold + 0.01, luminance);",
                "gl_FragColor = mix(vec4(0.0), textureColor, alpha);",
                "}"
        );
        material.addUniform("sceneTexture", Uniform.Type.t);
        // Threshold starts at 0, which fully keeps any texel of luminance 0.01 or more;
        // setThreshold writes the uniform without clamping.
        material.addUniform("threshold", Uniform.Type.f, 0f);
        return material;
    }

}
