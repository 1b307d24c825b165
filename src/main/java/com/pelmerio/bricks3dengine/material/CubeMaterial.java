/*
 * Material for cube faces with two modes chosen by the constructor. With a CubeTexture it samples
 * the cube map by normalized vertex position. With a Side, only faces whose normal matches that
 * side's direction show color and the optional map, and the other faces draw baseColor. That mode
 * also includes Lambert lighting and fog. hashValue appends the mode so the two variants do not
 * share a program.
 */
package com.pelmerio.bricks3dengine.material;

import android.content.Context;

import com.pelmerio.bricks3dengine.core.Side;
import com.pelmerio.bricks3dengine.core.StringUtils;
import com.pelmerio.bricks3dengine.renderer.shader.Uniform;
import com.pelmerio.bricks3dengine.texture.CubeTexture;
import com.pelmerio.bricks3dengine.texture.Texture;

public class CubeMaterial extends ShaderMaterial {

    /**
     * Fixed at construction; it picks the hash suffix, while the shader branch follows the
     * USE_CUBE_MAP define.
     */
    private final boolean useCubeTexture;

    public CubeMaterial(CubeTexture texture) {
        super("CubeMaterial");
        useCubeTexture = true;
        addUniform("cubeMap", Uniform.Type.t, texture);
        defines.put("USE_CUBE_MAP");
    }

    public CubeMaterial(Side side) {
        super("CubeMaterial");
        useCubeTexture = false;
        // map starts without a value; setTexture fills it and defines USE_MAP.
        addUniform("map", Uniform.Type.t);
        addUniform("baseColor", Uniform.Type.c, 0xffffff);
        addUniform("side", Uniform.Type.v3, side.getDirection());
        // Starts at the MIX ordinal, and TextureCombine.setDefines adds its defines alongside.
        addUniform("textureCombine", Uniform.Type.i, TextureCombine.MIX.ordinal());
        TextureCombine.setDefines(defines);
    }

    public void setBaseColor(int value) {
        uniform("baseColor").value = value;
    }

    public int getBaseColor() {
        return (int) uniform("baseColor").value;
    }

    public void setTexture(Texture value) {
        uniform("map").value = value;
        defines.put("USE_MAP");
    }

    public Texture getTexture() {
        return (Texture) uniform("map").value;
    }

    @Override
    public String hashValue() {
        // "t" for cube-map instances and "f" for side instances keep the hashes apart even when
        // other state matches.
        return super.hashValue() + (useCubeTexture ? "t" : "f");
    }

    @Override
    public String getVertexShader(Context context) {
        // useMap is 1 when dot(side, normal) is within 1e-5 of 1, e.g. side (0,0,1) with normal
        // (0,0,1); the cube-map branch computes mvPosition itself instead of using the transform
        // include.
        return StringUtils.join("#define LAMBERT", "#ifdef USE_CUBE_MAP", "varying vec3 vPosition;", "#else", "uniform vec3 side;", "varying vec2 vUV;", "varying float useMap;", "#include <lights_pars>", "#include <normal_transform_pars>", "#include <fog_pars>", "#endif", "void main() {", "#ifdef USE_CUBE_MAP", "vPosition = normalize(position);", "vec4 mvPosition = modelViewMatrix * vec4(position, 1.0);", "#else", "vUV = uv;", "useMap = float(abs(dot(side, normal)-1.0) <= 1e-5);", "#include <position_transform_vert>", "#include <normal_transform_vert>", "#include <lights_vert>", "#include <fog_vert>", "#endif", "gl_Position = projectionMatrix * mvPosition;", "}");
    }

    @Override
    public String getFragmentShader(Context context) {
        // In the side branch a matching face starts from color and then applies the map, while
        // other faces keep baseColor; both then receive lighting and fog.
        return StringUtils.join("#define LAMBERT", "uniform vec3 color;", "#ifdef USE_CUBE_MAP", "uniform samplerCube cubeMap;", "varying vec3 vPosition;", "#else", "uniform vec3 baseColor;", "varying float useMap;", "#include <map_pars_frag>", "#include <lights_pars>", "#include <normal_transform_pars>", "#include <fog_pars>", "#endif", "void main() {", "#ifdef USE_CUBE_MAP", "vec4 outputColor = vec4(color, 1.0);", "outputColor *= textureCube(cubeMap, vPosition);", "#else", "vec4 outputColor = vec4(baseColor, 1.0);", "if (useMap > 0.0) {", "outputColor.rgb = color;", "#include <map_frag>", "}", "#include <lights_frag>", "#include <fog_frag>", "#endif", "gl_FragColor = outputColor;", "}");
    }
}
