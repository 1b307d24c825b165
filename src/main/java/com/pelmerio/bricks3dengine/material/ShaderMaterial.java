package com.pelmerio.bricks3dengine.material;

import android.content.Context;

import com.pelmerio.bricks3dengine.core.StringUtils;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.renderer.shader.Defines;
import com.pelmerio.bricks3dengine.renderer.shader.Extensions;
import com.pelmerio.bricks3dengine.renderer.shader.Uniform;

import java.util.LinkedHashMap;

/**
 * A material with its own GLSL and named uniforms. Without a shader of its own it draws its
 * sceneTexture over the geometry's UVs (the copy of a post-processing pass); the default vertex
 * shader passes the UVs in vUV. Its defines and extensions are added to the compiled source.
 */
public class ShaderMaterial extends Material {
    private static final String DEFAULT_VERTEX_SHADER = StringUtils.join("varying vec2 vUV;", "void main() {", "vUV = uv;",
            "gl_Position = projectionMatrix * modelViewMatrix * vec4(position, 1.0);", "}");
    private static final String DEFAULT_FRAGMENT_SHADER = StringUtils.join("uniform sampler2D sceneTexture;", "varying vec2 vUV;",
            "void main() {", "gl_FragColor = texture2D(sceneTexture, vUV);", "}");

    public final Defines defines = new Defines();
    public final Extensions extensions = new Extensions();
    private final LinkedHashMap<String, Uniform> uniforms = new LinkedHashMap<>();
    private String vertexShader;
    private String fragmentShader;

    /**
     * @param name Leads the hash value, so it should name the shader.
     */
    public ShaderMaterial(String name) {
        super(name);
    }

    /**
     * Adds a uniform with no value yet; it is not uploaded until it gets one.
     */
    public void addUniform(String name, Uniform.Type type) {
        addUniform(name, type, null);
    }

    /**
     * Replaces a uniform of the same name.
     */
    public void addUniform(String name, Uniform.Type type, Object value) {
        uniforms.put(name, new Uniform(name, type, value));
    }

    /**
     * Null when there is no uniform of that name.
     */
    public Uniform uniform(String name) {
        return uniforms.get(name);
    }

    public void setVertexShader(String... lines) {
        vertexShader = StringUtils.join(lines);
        needsUpdate = true;
    }

    public void setFragmentShader(String... lines) {
        fragmentShader = StringUtils.join(lines);
        needsUpdate = true;
    }

    @Override
    public String getVertexShader(Context context) {
        return vertexShader != null ? vertexShader : DEFAULT_VERTEX_SHADER;
    }

    @Override
    public String getFragmentShader(Context context) {
        return fragmentShader != null ? fragmentShader : DEFAULT_FRAGMENT_SHADER;
    }

    @Override
    public void onCompileShader(Defines defines) {
        super.onCompileShader(defines);
        defines.putAll(this.defines);
    }

    /**
     * Covers the defines and the source set through the setters, so materials of one name with
     * other shader text (a pass's baked-in sizes) get programs of their own.
     */
    @Override
    public String hashValue() {
        return super.hashValue() + defines + (vertexShader != null ? vertexShader.hashCode() : 0) + "_"
                + (fragmentShader != null ? fragmentShader.hashCode() : 0);
    }

    /**
     * Uploads every uniform that has a value, fetching its location again when the material's
     * program changed. Subclasses refresh their values first, then call this.
     */
    public void onAssignMaterialUniforms(GLRenderer renderer) {
        int programId = _program.programId;
        for (Uniform uniform : uniforms.values()) {
            if (uniform.programId != programId) uniform.fetchLocation(programId);
            uniform.assign(renderer);
        }
    }
}
