package com.pelmerio.bricks3dengine.material;

import android.content.Context;

import com.pelmerio.bricks3dengine.core.StringUtils;
import com.pelmerio.bricks3dengine.math.Vector4;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.renderer.shader.Uniform;
import com.pelmerio.bricks3dengine.texture.Texture;

/**
 * A material for drawing geometries in a grid pattern.
 *
 * @noinspection unused
 */
public class GridMaterial extends ShaderMaterial {
    private final int lineCount;
    private final boolean textureAsMask;
    private Texture texture;

    /**
     * Constructs a new grid material.
     *
     * @param lineCount The number of grid lines.
     */
    public GridMaterial(int lineCount) {
        this(lineCount, false);
    }

    /**
     * Constructs a new grid material.
     *
     * @param lineCount     The number of grid lines.
     * @param textureAsMask Whether the texture is drawn over the grid lines instead of beneath them.
     */
    public GridMaterial(int lineCount, boolean textureAsMask) {
        super("GridMaterial");
        this.lineCount = lineCount;
        this.textureAsMask = textureAsMask;

        // fwidth in the fragment shader needs this extension. Where STANDARD_DERIVATIVES_ENABLED
        // is not defined, feather stays 0 and line edges are hard.
        extensions.add("GL_OES_standard_derivatives");

        // Uniforms.
        addUniform("invGridSize", Uniform.Type.f, 1F);
        // Three floats per line: x holds the packed color, y the width and z the divisions. Line i
        // starts at 3 * i, so the setters accept indices 0 to lineCount - 1 and throw outside that
        // range.
        addUniform("lines", Uniform.Type.fv3, new float[lineCount * 3]);

        // LINE_COUNT sizes both shader arrays and the loops, so lineCount must be at least 1 for
        // the arrays to compile.
        defines.put("LINE_COUNT", lineCount);
        color = 0x000000;
        setTransparent(true);

        precision = Precision.HIGHP;
    }

    /**
     * Sets the grid texture map.
     */
    public void setTexture(Texture texture) {
        this.texture = texture;
        addUniform("map", Uniform.Type.t, texture);
        // texture must not be null. Offset and scale are copied here and refreshed on every
        // uniform assignment.
        addUniform("uvOffsetScale", Uniform.Type.v4, new Vector4(texture.offset.x, texture.offset.y, texture.scale.x, texture.scale.y));

        defines.put("USE_MAP");
    }

    /**
     * Gets the grid texture map.
     *
     * @return The texture.
     */
    public Texture getTexture() {
        return texture;
    }

    /**
     * Sets the line color.
     *
     * @param index The index of the line.
     * @param color The color to be set.
     */
    public void setLineColor(int index, int color) {
        float[] lines = (float[]) uniform("lines").value;
        // The color int is stored as a float and unpacked by unpackColor in the vertex shader; a
        // 0xRRGGBB value fits the float's 24-bit mantissa exactly.
        lines[index * 3] = color;
    }

    /**
     * Sets the line width.
     *
     * @param index     The index of the line.
     * @param lineWidth The width to be set.
     */
    @SuppressWarnings("SpellCheckingInspection")
    public void setLineWidth(int index, float lineWidth) {
        float[] lines = (float[]) uniform("lines").value;
        lines[index * 3 + 1] = lineWidth;
    }

    /**
     * Sets the line divisions.
     *
     * @param index     The index of the line.
     * @param divisions The number of divisions to be set.
     */
    public void setDivisions(int index, float divisions) {
        float[] lines = (float[]) uniform("lines").value;
        lines[index * 3 + 2] = divisions;
    }

    /**
     * Sets the size of the grid.
     *
     * @param gridSize The size to be set.
     */
    public void setGridSize(float gridSize) {
        Uniform invGridSize = uniform("invGridSize");
        // Stored inverted so the shader multiplies: a line width of 2 with a grid size of 100
        // gives 0.02 in UV units. A grid size of 0 yields Infinity.
        invGridSize.value = 1F / gridSize;
    }

    @Override
    public String hashValue() {
        // Both fields change the generated source (array sizes and where the texture is blended),
        // so materials differing in either must not share a program.
        return super.hashValue() + lineCount + (textureAsMask ? "t" : "f");
    }

    @Override
    public String getVertexShader(Context context) {
        return StringUtils.join(
                "#include <utils>",
                "#include <normal_transform_pars>",
                "#include <map_pars_vert>",
                "#include <fog_pars>",
                "uniform vec3 lines[LINE_COUNT];",
                "varying vec2 vGridCoord;",
                "varying vec4 vLineColors[LINE_COUNT];",
                "void main() {",
                "vGridCoord = uv;",
                "for (int i = 0; i < LINE_COUNT; i++) {",
                "vLineColors[i] = vec4(unpackColor(lines[i].x), 1.0);",
                "}",
                "#include <position_transform_vert>",
                "#include <normal_transform_vert>",
                "#include <fog_vert>",
                "gl_Position = projectionMatrix * mvPosition;",
                "#include <map_vert>",
                "}"
        );
    }

    @Override
    public String getFragmentShader(Context context) {
        // drawGrid returns 0 on a line and 1 between lines. For example, divisions 10 and
        // coordinate 0.23 give a distance of 0.03 to the line at 0.2. Lines are mixed in index
        // order, so higher indices cover lower ones.
        return StringUtils.join(
                "uniform vec3 color;",
                "uniform vec3 lines[LINE_COUNT];",
                "uniform float invGridSize;",
                "#include <normal_transform_pars>",
                "#include <map_pars_frag>",
                "#include <fog_pars>",
                "varying vec2 vGridCoord;",
                "varying vec4 vLineColors[LINE_COUNT];",
                "float drawGrid(vec2 gridCoord, float divisions, float lineWidth) {",
                "float feather = 0.0;",
                "#ifdef STANDARD_DERIVATIVES_ENABLED",
                "feather = length(fwidth(gridCoord));",
                "#endif",
                "gridCoord = abs(gridCoord - floor(gridCoord * divisions + 0.5) / divisions);",
                "return smoothstep(0.5 * (lineWidth - feather), 0.5 * (lineWidth + feather), min(gridCoord.x, gridCoord.y));",
                "}",
                "void main() {",
                "vec4 outputColor = vec4(0.0);",
                (!textureAsMask ? StringUtils.join("#ifdef USE_MAP",
                        "vec4 textureColor = texture2D(map, vUV);",
                        "outputColor = vec4(color * textureColor.rgb, textureColor.a);",
                        "#endif") : ""),
                "#include <normal_transform_frag>",
                "for (int i = 0; i < LINE_COUNT; i++) {",
                "float lineWidth = lines[i].y * invGridSize;",
                "outputColor = mix(vLineColors[i], outputColor, drawGrid(vGridCoord, lines[i].z, lineWidth));",
                "}",
                "outputColor.rgb /= max(outputColor.a, 1e-4);",
                (textureAsMask ? StringUtils.join("#ifdef USE_MAP",
                        "vec4 textureColor = texture2D(map, vUV);",
                        "float invAlpha = 1.0 / max(textureColor.a, 1e-4);",
                        "outputColor = mix(outputColor, vec4(textureColor.rgb * invAlpha, 1.0), textureColor.a);",
                        "#endif") : ""),
                "#include <fog_frag>",
                "gl_FragColor = outputColor;",
                "}"
        );
    }

    @Override
    public void onAssignMaterialUniforms(GLRenderer renderer) {
        if (texture != null) {
            // Re-read each time because the texture's offset and scale can change after
            // setTexture. It is set before delegating so the base assignment sees current values.
            Uniform uvOffsetScale = uniform("uvOffsetScale");
            ((Vector4) uvOffsetScale.value).set(texture.offset.x, texture.offset.y, texture.scale.x, texture.scale.y);
        }
        super.onAssignMaterialUniforms(renderer);
    }
}
