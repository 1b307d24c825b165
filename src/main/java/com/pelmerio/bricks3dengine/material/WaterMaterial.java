/*
 * Shades an animated water surface. The vertex shader can replace each vertex height with an
 * average of sine waves evaluated in UV space. The fragment shader lights the surface with a
 * scrolling normal map, a view-angle reflectance term and a sun highlight, and can lighten edges
 * where two depth maps differ. One parameters vector carries texture scale, inverse foam strength,
 * time accumulated by update, and wave height; waves, foam and mask mode become defines and are
 * folded into hashValue.
 */
package com.pelmerio.bricks3dengine.material;

import android.content.Context;

import com.pelmerio.bricks3dengine.R;
import com.pelmerio.bricks3dengine.core.StringUtils;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.math.Vector4;
import com.pelmerio.bricks3dengine.objects.WaterMesh;
import com.pelmerio.bricks3dengine.renderer.GLCapabilities;
import com.pelmerio.bricks3dengine.renderer.shader.Defines;
import com.pelmerio.bricks3dengine.renderer.shader.Uniform;
import com.pelmerio.bricks3dengine.texture.DepthTexture;
import com.pelmerio.bricks3dengine.texture.Format;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dengine.texture.WrapMode;

public class WaterMaterial extends ShaderMaterial implements MaskMaterial.OnSetMaskListener {
    private final boolean enableFoam;
    private WaterMesh.Wave[] waves;
    private boolean mask = false;

    public WaterMaterial(Context context) {
        this(context, false);
    }

    public WaterMaterial(Context context, boolean enableFoam) {
        super("WaterMaterial");
        // Foam stays on only when it is requested and the GL_OES_depth_texture extension is
        // reported; the flag is set before the setters below, which check it.
        this.enableFoam = enableFoam && GLCapabilities.supportsExtension("GL_OES_depth_texture");

        color = 0x00c6ff;

        Texture normalMap = new Texture(context, R.drawable.water_normalmap);
        normalMap.setFormat(Format.RGB8);
        normalMap.setFlipY(false);
        // Repeat wrapping is needed because the shader scales the UVs and scrolls them with time,
        // which sends lookups outside 0..1.
        normalMap.setWrapMode(WrapMode.REPEAT);

        addUniform("normalMap", Uniform.Type.t, normalMap);
        addUniform("sunDirection", Uniform.Type.v3, new Vector3());
        addUniform("sunColor", Uniform.Type.c, 0xffffff);
        // x is texture scale, y is inverse foam strength, z is elapsed time advanced by update,
        // and w is wave height.
        addUniform("parameters", Uniform.Type.v4, new Vector4());

        setTextureScale(1f);
        setFoamStrength(0.0015f);
        setWaveHeight(1);

        if (this.enableFoam) {
            // These uniforms exist only in foam mode, which is why the depth setters return early
            // otherwise.
            addUniform("depthMap1", Uniform.Type.t);
            addUniform("depthMap2", Uniform.Type.t);
            defines.put("ENABLE_FOAM");
        }

        faceCulling = FaceCulling.NONE;
        precision = Precision.HIGHP;
    }

    public void setWaves(WaterMesh.Wave[] waves) {
        this.waves = waves;
    }

    public void setSunColor(int value) {
        uniform("sunColor").value = value;
    }

    public void setSunDirection(float x, float y, float z) {
        ((Vector3) uniform("sunDirection").value).set(x, y, z);
    }

    /**
     * Stores the caller's vector itself, without normalizing it, so later changes to it, including
     * those made by the other sun setters, act on the caller's object.
     */
    public void setSunDirection(Vector3 normalizedDirection) {
        uniform("sunDirection").value = normalizedDirection;
    }

    /**
     * The point is treated as a direction from the origin and normalized, so (0, 10, 0) becomes
     * (0, 1, 0).
     */
    public void setSunPosition(float x, float y, float z) {
        ((Vector3) uniform("sunDirection").value).set(x, y, z).normalize();
    }

    public void setSunPosition(Vector3 position) {
        ((Vector3) uniform("sunDirection").value).copy(position).normalize();
    }

    public boolean isEnableFoam() {
        return enableFoam;
    }

    public void setDepthTexture1(DepthTexture value) {
        if (!enableFoam) return;
        uniform("depthMap1").value = value;
    }

    public void setDepthTexture2(DepthTexture value) {
        if (!enableFoam) return;
        uniform("depthMap2").value = value;
    }

    public void setTextureScale(float value) {
        ((Vector4) uniform("parameters").value).x = value;
    }

    /**
     * Stored as a reciprocal that the shader multiplies depth differences by: 0.0015 becomes about
     * 666.7, and 0 gives positive infinity. Without foam the component stays 0.
     */
    public void setFoamStrength(float value) {
        if (!enableFoam) return;
        ((Vector4) uniform("parameters").value).y = 1f / value;
    }

    /**
     * Time in parameters.z drives both the normal-map scroll and the wave phase, so the surface
     * moves only while this is called.
     */
    public void update(float deltaTime) {
        Vector4 parameters = (Vector4) uniform("parameters").value;
        parameters.z += deltaTime;
    }

    public void setWaveHeight(float value) {
        ((Vector4) uniform("parameters").value).w = value;
    }

    /**
     * Mask mode compiles a shader that writes flat cyan with no lighting or foam; needsUpdate and
     * the mask term in hashValue force the program to rebuild.
     */
    @Override
    public void setMask(boolean value) {
        mask = value;

        if (value) {
            defines.put("MASK");
        } else {
            defines.remove("MASK");
        }

        needsUpdate = true;
    }

    /**
     * With WAVE_COUNT defined, y becomes the mean of sin(dot(direction, uv) * wavelength + time *
     * speed) over all waves, times waveHeight, plus waveHeight, so it ranges from 0 to twice the
     * wave height. The diffuse term min(ambient + sun y, 1) drops below ambient when the sun
     * points downward.
     */
    @Override
    public String getVertexShader(Context context) {
        //@formatter:off
        String vert = StringUtils.join(
                "uniform vec4 parameters;",

                "#ifndef MASK",
                "uniform vec3 sunDirection;",
                "uniform vec3 color;",
                "uniform vec3 ambientLightColor;",

                "varying vec3 vWaterColor;",
                "varying vec3 vDiffuseLight;",
                "#endif",

                "#ifdef WAVE_COUNT",
                "uniform vec4 waves[WAVE_COUNT];",

                "float getHeightAt(vec2 pos, float time, float waveHeight) {",
                "float height = 0.0;",
                "for (int i = 0; i < WAVE_COUNT; i++) {",
                "height += sin(dot(waves[i].zw, pos) * waves[i].x + time * waves[i].y);",
                "}",
                "return height * INV_WAVE_COUNT * waveHeight + waveHeight;",
                "}",
                "#endif",

                "varying vec2 vUV;",
                "varying vec3 vWorldPosition;",

                "#include <fog_pars>",

                "void main() {",
                "vUV = uv;",

                "vec4 transformedPos = vec4(position, 1.0);",
                "#ifdef WAVE_COUNT",
                "transformedPos.y = getHeightAt(uv, parameters.z, parameters.w);",
                "#endif",
                "vWorldPosition = (modelMatrix * transformedPos).xyz;",

                "vec4 mvPosition = modelViewMatrix * transformedPos;",

                "#ifndef MASK",
                "vDiffuseLight = vec3(min(ambientLightColor + sunDirection.y, 1.0));",
                "vWaterColor = vDiffuseLight * color;",
                "#endif",

                "#include <fog_vert>",
                "gl_Position = projectionMatrix * mvPosition;",
                "}");
        //@formatter:on
        return vert;
    }

    /**
     * Two normal-map samples at half and full scale scroll in opposite directions and are summed,
     * with the rbg swizzle turning blue into the up axis. Reflectance runs from 0.25 head-on to 1
     * at grazing angles. The foam edge is sqrt(clamp(0.5 * (1.5 - diff * parameters.y))), so with
     * 666.7 a depth difference of 0 gives about 0.87 and 0.00225 or more gives 0.
     */
    @Override
    public String getFragmentShader(Context context) {
        //@formatter:off
        String frag = StringUtils.join(
                "#ifndef MASK",
                "uniform sampler2D normalMap;",
                "uniform float opacity;",
                "uniform vec3 sunDirection;",
                "uniform vec4 parameters;",
                "uniform vec3 sunColor;",

                "#ifdef ENABLE_FOAM",
                "uniform sampler2D depthMap1;",
                "uniform sampler2D depthMap2;",
                "uniform vec2 resolution;",
                "uniform vec2 cameraNearFar;",
                "#endif",

                "varying vec3 vWorldPosition;",
                "varying vec2 vUV;",
                "varying vec3 vWaterColor;",
                "varying vec3 vDiffuseLight;",

                "#include <utils>",
                "#include <fog_pars>",

                "const float reflectivity = 0.25;",

                "vec3 getSurfaceNormal(vec2 uv, float time) {",
                "vec2 uv1 = (uv * 0.5) + (time * 0.050);",
                "vec2 uv2 = (uv * 1.0) - (time * 0.025);",
                "vec3 normalColor1 = texture2D(normalMap, uv1).rgb * 2.0 - 1.0;",
                "vec3 normalColor2 = texture2D(normalMap, uv2).rgb * 2.0 - 1.0;",
                "return normalize((normalColor1 + normalColor2).rbg);",
                "}",

                // Return the specular light reflected by the current fragment
                "vec3 computeSpecularLight(const vec3 surfaceNormal, const vec3 cameraDirection, const float shininess) {",
                "vec3 reflection = normalize(reflect(-sunDirection, surfaceNormal));",
                "float direction = max(dot(cameraDirection, reflection), 0.0);",
                "return pow(direction, shininess) * sunColor;",
                "}",
                "#endif",

                "void main() {",
                "#ifdef MASK",
                "gl_FragColor = vec4(0.0, 1.0, 1.0, 1.0);",
                "#else",
                "vec3 surfaceNormal = getSurfaceNormal(vUV * parameters.x, parameters.z);",
                "vec3 cameraDirection = normalize(cameraPosition - vWorldPosition);",
                "vec3 specularLight = computeSpecularLight(surfaceNormal, cameraDirection, 100.0);",

                "float theta = max(dot(cameraDirection, surfaceNormal), 0.0);",
                "float reflectance = reflectivity + (1.0 - reflectivity) * (1.0 - theta);",
                "vec4 outputColor = vec4(mix(sunColor * theta * vWaterColor, vWaterColor + specularLight, reflectance), opacity);",

                "#ifdef ENABLE_FOAM",
                "vec2 screenCoord = gl_FragCoord.xy / resolution;",
                "float depth1 = readDepth(depthMap1, screenCoord, cameraNearFar.x, cameraNearFar.y);",
                "float depth2 = readDepth(depthMap2, screenCoord, cameraNearFar.x, cameraNearFar.y);",
                "float depthDifference = depth1 - depth2;",
                "float falloff = 1.0 - (depthDifference * parameters.y) + 0.5;",
                "float edge = pow(clamp(0.5 * falloff, 0.0, 1.0), 0.5);",
                "outputColor.rgb = mix(outputColor.rgb, vDiffuseLight, edge);",
                "#endif",

                "#include <fog_frag>",
                "gl_FragColor = outputColor;",
                "#endif",
                "}");
        //@formatter:on
        return frag;
    }

    /**
     * Waves are packed four floats each, as wavelength, speed and direction x, y, to match the
     * vec4 layout; this happens only at compile time, so waves must be set before the program is
     * built.
     */
    @Override
    public void onCompileShader(Defines defs) {
        super.onCompileShader(defs);

        if (waves != null) {
            defs.put("WAVE_COUNT", waves.length);
            // This reciprocal lets the shader average with a multiply, for example 0.25 for four
            // waves.
            defs.put("INV_WAVE_COUNT", 1f / waves.length);

            float[] waveValues = new float[waves.length * 4];
            for (int i = 0; i < waves.length; i++) {
                WaterMesh.Wave wave = waves[i];
                waveValues[i * 4 + 0] = wave.wavelength;
                waveValues[i * 4 + 1] = wave.speed;
                waveValues[i * 4 + 2] = wave.direction.x;
                waveValues[i * 4 + 3] = wave.direction.y;
            }
            addUniform("waves", Uniform.Type.fv4, waveValues);
        }
    }

    @Override
    public String hashValue() {
        return super.hashValue() + (enableFoam ? "t" : "f") + (waves != null ? waves.length : 0) + (mask ? "t" : "f");
    }

    /**
     * Destroys the normal map created in the constructor; the depth textures are only unreferenced
     * here, not destroyed.
     */
    @Override
    public void onDestroy() {
        if (uniform("normalMap") != null) {
            ((Texture) uniform("normalMap").value).onDestroy();
        }

        setDepthTexture1(null);
        setDepthTexture2(null);
    }
}
