/*
 * Tints the image: each pixel's luma (0.299, 0.587, 0.114 weights) is multiplied by the color
 * uniform and blended with the original pixel by opacity.
 */
package com.pelmerio.bricks3dengine.postprocessing;

import android.content.Context;

import com.pelmerio.bricks3dengine.material.ShaderMaterial;
import com.pelmerio.bricks3dengine.renderer.shader.Uniform;

public class ColorifyPass extends ShaderPass {

    public ColorifyPass() {
        super(null);
    }

    public void setColor(int color) {
        material.setColor(color);
    }

    public void setOpacity(float opacity) {
        material.setOpacity(opacity);
    }

    @Override
    protected ShaderMaterial createMaterial(Context context) {
        final ShaderMaterial material = new ShaderMaterial("ColorifyPassMaterial");
        // Opacity 0 leaves the texel unchanged and opacity 1 gives the tinted gray; for example,
        // pure red with a white color at opacity 1 becomes gray 0.299. Alpha is always taken from
        // the source texel.
        material.setFragmentShader(
                "uniform sampler2D sceneTexture;",
                "uniform vec3 color;",
                "uniform float opacity;",
                "varying vec2 vUV;",
                "const vec3 luma = vec3(0.299, 0.587, 0.114);",
                "void main() {",
                "vec4 textureColor = texture2D(sceneTexture, vUV);",
                "float v = dot(textureColor.rgb, luma);",
                "gl_FragColor = vec4(mix(textureColor.rgb, v * color, opacity), textureColor.a);",
                "}"
        );
        material.addUniform("sceneTexture", Uniform.Type.t);
        return material;
    }

}
