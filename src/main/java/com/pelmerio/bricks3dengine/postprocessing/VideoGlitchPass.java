/*
 * Video glitch effect run as a ShaderPass: a noise texture drives per-scanline horizontal jitter,
 * and the red and blue channels are split apart by a shift that varies with time. White noise and
 * horizontal line darkening are then added. A Context is needed because createMaterial loads the
 * noise image from resources; time and sceneTexture are filled by ShaderPass.render.
 */
package com.pelmerio.bricks3dengine.postprocessing;

import android.content.Context;

import com.pelmerio.bricks3dengine.R;
import com.pelmerio.bricks3dengine.material.ShaderMaterial;
import com.pelmerio.bricks3dengine.renderer.shader.Uniform;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dengine.texture.WrapMode;

public class VideoGlitchPass extends ShaderPass {

    public VideoGlitchPass(Context context) {
        super(context);
    }

    @Override
    protected ShaderMaterial createMaterial(Context context) {
        Texture texture = new Texture(context, R.drawable.grayscale_noise);
        // REPEAT is needed because the shader reads the noise at coordinates such as time * 400.0
        // that leave 0..1.
        texture.setWrapMode(WrapMode.REPEAT);
        ShaderMaterial material = new ShaderMaterial("VideoGlitchPassMaterial");
        material.addUniform("time", Uniform.Type.f, 0f);
        material.addUniform("noiseIntensity", Uniform.Type.f, 0.4f);
        material.addUniform("speed", Uniform.Type.f, 0.05f);
        material.addUniform("amplitude", Uniform.Type.f, 0.1f);
        material.addUniform("sceneTexture", Uniform.Type.t);
        material.addUniform("noiseTexture", Uniform.Type.t, texture);
        // rgbWave shifts all three channels sideways, scaled by 1/resolution.x, with rare spikes
        // where the sine reaches 0.9995. shift raises the noise to the 8th power, so a noise value
        // of 0.9 gives about 0.43 times amplitude (0.043 by default), while 0.5 gives under
        // 0.0004, which makes strong red/blue splits rare. At the default intensity, whiteNoise
        // stays within ±0.2 and lineNoise subtracts up to 0.4.
        material.setFragmentShader(
                "precision highp float;",
                "uniform float time;",
                "uniform float noiseIntensity;",
                "uniform float speed;",
                "uniform float amplitude;",
                "uniform vec2 resolution;",
                "uniform sampler2D sceneTexture;",
                "uniform sampler2D noiseTexture;",
                "varying vec2 vUV;",
                "float noise(vec2 uv) {",
                "return texture2D(noiseTexture, uv).r;",
                "}",
                "float random(vec2 c) {",
                "return fract(sin(dot(c.xy, vec2(12.9898, 78.233))) * 43758.5453);",
                "}",
                "void main() {",
                "float y = vUV.y * resolution.y;",
                "float rgbWave = (",
                "noise(vec2(y * 0.01, time * 400.0)) * 2.0",
                "* noise(vec2(y * 0.02, time * 200.0)) * 4.0",
                "+ step(0.9995, sin(y * 0.005 + time * 1.6)) * 12.0",
                "+ step(0.9999, sin(y * 0.005 + time * 2.0)) * -18.0",
                ") / resolution.x;",
                "float whiteNoise = (random(vUV + mod(time, 10.0)) * 2.0 - 1.0) * (noiseIntensity * 0.5);",
                "float shift = pow(noise(vec2(speed * time, 2.0 * speed * time / 25.0)), 8.0) * amplitude;",
                "vec4 finalColor = vec4(",
                "texture2D(sceneTexture, vec2(vUV.x + rgbWave, vUV.y) + shift).r,",
                "texture2D(sceneTexture, vec2(vUV.x + rgbWave, vUV.y)).g,",
                "texture2D(sceneTexture, vec2(vUV.x + rgbWave, vUV.y) - shift).b,",
                "1.0",
                ");",
                "float lineNoise = (sin(vUV.y * 1200.0) + 1.0) / 2.0 * noiseIntensity;",
                "gl_FragColor = finalColor + whiteNoise - lineNoise;",
                "}"
        );
        return material;
    }
}
