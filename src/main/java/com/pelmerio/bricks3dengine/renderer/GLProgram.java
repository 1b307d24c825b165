/*
 * Builds one linked GL ES program for a material. It reads the material's vertex and fragment
 * sources and gathers defines from the lights, the shadow map renderer and the material. It
 * prepends a shared preamble, replaces #include lines with raw resources, and then compiles and
 * links. The constructor asks the material for uniform and attribute bindings only once the
 * program id exists. Compile or link failures throw a RuntimeException with the GL info log and
 * the material, and onDestroy deletes the program, so all calls need a current GL context.
 */
package com.pelmerio.bricks3dengine.renderer;

import android.content.Context;
import android.content.res.Resources;
import android.opengl.GLES20;

import com.pelmerio.bricks3dengine.core.EventListeners;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.core.StringUtils;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.ShaderMaterial;
import com.pelmerio.bricks3dengine.renderer.shader.Defines;
import com.pelmerio.bricks3dengine.renderer.shader.Extensions;
import com.pelmerio.bricks3dengine.renderer.shader.MaterialAttributes;
import com.pelmerio.bricks3dengine.renderer.shader.MaterialUniforms;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GLProgram implements EventListeners.OnDestroyListener {

    /**
     * Matches a line holding only #include <name>; MULTILINE lets ^ and $ match at each line, and
     * group 1 is the resource name.
     */
    private final static Pattern includePattern = Pattern.compile("^\\s*#include <([^>]+)>\\s*$", Pattern.MULTILINE);
    public final int programId;
    public final MaterialUniforms materialUniforms;
    public final MaterialAttributes materialAttributes;

    /**
     * The program must be compiled first because the uniform and attribute lookups below take its
     * id.
     */
    public GLProgram(GLRenderer renderer, Material material) {
        programId = compileShaders(renderer, material);

        materialUniforms = material.getMaterialUniforms(programId);
        materialAttributes = material.getMaterialAttributes(programId);
    }

    /**
     * Each name is looked up as a raw resource in the app's package, and every copy of the trimmed
     * include line is swapped for that file's text. The matcher scans only the original string, so
     * includes inside inserted text stay unexpanded, and a repeated include has already been
     * replaced by its first match.
     */
    private static String parseIncludes(Context context, String str) {
        Matcher match = includePattern.matcher(str);
        Resources resources = context.getResources();
        String packageName = context.getPackageName();

        while (match.find()) {
            try {
                int resourceId = resources.getIdentifier(match.group(1), "raw", packageName);
                str = str.replace(match.group(0).trim(), FileUtils.readString(context, resourceId));
            } catch (Resources.NotFoundException e) {
                throw new RuntimeException(match.group(1) + '\n' + '\n' + e.getMessage());
            }
        }

        return str;
    }

    private static int compileShaders(GLRenderer renderer, Material material) {
        String vertexShader = material.getVertexShader(renderer.getContext());
        String fragmentShader = material.getFragmentShader(renderer.getContext());
        Defines defines = new Defines();
        // Light defines reflect the counts from the latest GLLights.setup.
        renderer.lights.onCompileShader(defines);

        ShadowMapRenderer shadowMapRenderer = renderer.getShadowMapRenderer();
        // Shadow defines are added only when the renderer has a shadow map renderer and the
        // material opts in.
        if (shadowMapRenderer != null && material._useShadowMap) {
            shadowMapRenderer.onCompileShader(defines);
        }

        Extensions extensions;
        if (material instanceof ShaderMaterial) {
            extensions = ((ShaderMaterial) material).extensions;
        } else {
            extensions = new Extensions();
        }

        Material.Precision precision = material.getPrecision();

        // Flat shading needs derivatives, so when the extension is missing no FLAT_SHADING define
        // is set and the material compiles without it; when present it forces highp.
        if (material.isFlatShading()) {
            if (GLCapabilities.supportsExtension("GL_OES_standard_derivatives")) {
                precision = Material.Precision.HIGHP;
                extensions.add("GL_OES_standard_derivatives");
                defines.put("FLAT_SHADING");
            }
        }

        material.onCompileShader(defines);

        // Runs after every define source, so no later step can put the weighted blended define
        // back on devices without GLES3.
        if (material.getTransparency() == Material.Transparency.WEIGHTED_BLENDED && !GLCapabilities.supportsGLES3) {
            defines.remove("WEIGHTED_BLENDED_TRANSPARENCY");
        }

        // Skips an attribute declaration only for a ShaderMaterial whose source already matches,
        // for example "attribute vec3 position;", so that GLSL sees no duplicate; other materials
        // always receive all three.
        vertexShader = "#define VERTEX_SHADER\n" +
                defines +
                "uniform mat4 viewMatrix;\n" +
                "uniform mat4 projectionMatrix;\n" +
                "uniform mat4 modelMatrix;\n" +
                "uniform mat4 modelViewMatrix;\n" +
                "uniform vec3 cameraPosition;\n" +
                ((material instanceof ShaderMaterial && StringUtils.test("attribute [^ ]+ position;", vertexShader)) ? "" : "attribute vec3 position;\n") +
                ((material instanceof ShaderMaterial && StringUtils.test("attribute [^ ]+ uv;", vertexShader)) ? "" : "attribute vec2 uv;\n") +
                ((material instanceof ShaderMaterial && StringUtils.test("attribute [^ ]+ normal;", vertexShader)) ? "" : "attribute vec3 normal;\n") +
                vertexShader;

        // Extension directives come first because GLSL ES requires #extension before any
        // non-preprocessor token, and the precision line must also precede the float uniforms.
        fragmentShader = extensions.toString(defines) +
                "precision " + precision + " float;\n" +
                "uniform mat4 viewMatrix;\n" +
                "uniform vec3 cameraPosition;\n" +
                "#define FRAGMENT_SHADER\n" +
                defines +
                fragmentShader;

        // Expanded after the preambles are joined, so include lines in the material's own source
        // are resolved too.
        vertexShader = parseIncludes(renderer.getContext(), vertexShader);
        fragmentShader = parseIncludes(renderer.getContext(), fragmentShader);

        int programHandle = GLES20.glCreateProgram();
        int[] success = new int[1];

        // Compile vertex shader
        int vertexShaderHandle = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);
        GLES20.glShaderSource(vertexShaderHandle, vertexShader);
        GLES20.glCompileShader(vertexShaderHandle);
        GLES20.glGetShaderiv(vertexShaderHandle, GLES20.GL_COMPILE_STATUS, success, 0);
        if (success[0] == 0)
            throw new RuntimeException("Could not compile vertex shader: \n" + GLES20.glGetShaderInfoLog(vertexShaderHandle) + "\n" + material);
        GLES20.glAttachShader(programHandle, vertexShaderHandle);

        // Compile fragment shader
        int fragmentShaderHandle = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);
        GLES20.glShaderSource(fragmentShaderHandle, fragmentShader);
        GLES20.glCompileShader(fragmentShaderHandle);
        GLES20.glGetShaderiv(fragmentShaderHandle, GLES20.GL_COMPILE_STATUS, success, 0);
        if (success[0] == 0)
            throw new RuntimeException("Could not compile fragment shader: \n" + GLES20.glGetShaderInfoLog(fragmentShaderHandle) + "\n" + material);
        GLES20.glAttachShader(programHandle, fragmentShaderHandle);

        GLES20.glLinkProgram(programHandle);
        GLES20.glGetProgramiv(programHandle, GLES20.GL_LINK_STATUS, success, 0);
        if (success[0] == 0)
            throw new RuntimeException("Could not link program: \n" + GLES20.glGetProgramInfoLog(programHandle) + "\n" + material);

        // Shaders may be deleted once linked; GL frees them when they are no longer attached, and
        // the linked program keeps working.
        GLES20.glDeleteShader(vertexShaderHandle);
        GLES20.glDeleteShader(fragmentShaderHandle);

        return programHandle;
    }

    public void use() {
        GLES20.glUseProgram(programId);
    }

    @Override
    public void onDestroy() {
        GLES20.glDeleteProgram(this.programId);
    }
}
