/*
 * Gives an underwater look: the scene is sampled at UV offsets that wobble with time, reduced to
 * luminance, and mixed 40% toward the colour set with setColor.
 */
package com.pelmerio.bricks3dengine.postprocessing;

import android.content.Context;

import com.pelmerio.bricks3dengine.material.ShaderMaterial;
import com.pelmerio.bricks3dengine.renderer.shader.Uniform;

@SuppressWarnings("unused")
public class UnderwaterPass extends ShaderPass {

    public UnderwaterPass() {
        // Null is passed because createMaterial here makes no use of a context.
        super(null);
    }

    public void setColor(int color) {
        this.material.setColor(color);
    }

    @Override
    protected ShaderMaterial createMaterial(Context context) {
        ShaderMaterial material = new ShaderMaterial("UnderwaterPassMaterial");
        material.addUniform("sceneTexture", Uniform.Type.t);
        material.addUniform("time", Uniform.Type.f, 0f);
        // The offsets peak near 0.0039 of the screen vertically and 0.0049 horizontally. The
        // luminance weights sum to 1, so a white pixel keeps v = 1, and with a tint of 0, 0, 1 it
        // becomes 0.6, 0.6, 1.
        material.setFragmentShader(
                "uniform vec3 color;",
                "uniform float time;",
                "uniform sampler2D sceneTexture;",
                "const vec3 weight = vec3(0.2125, 0.7154, 0.0721);",
                "varying vec2 vUV;",
                "void main() {",
                "vec2 uv = vec2(vUV);",
                "uv.y += (cos((uv.y + (time * 0.04)) * 45.0) * 0.0019) + (cos((uv.y + (time * 0.1)) * 10.0) * 0.002);",
                "uv.x += (sin((uv.y + (time * 0.07)) * 15.0) * 0.0029) + (sin((uv.y + (time * 0.1)) * 15.0) * 0.002);",
                "vec4 texel = texture2D(sceneTexture, uv);",
                "float v = dot(texel.rgb, weight);",
                "gl_FragColor = vec4(mix(vec3(v), color, 0.4), texel.a);",
                "}"
        );
        return material;
    }
}
