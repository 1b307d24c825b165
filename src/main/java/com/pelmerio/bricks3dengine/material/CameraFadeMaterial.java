/*
 * A transparent shader material that fades geometry out with distance from the camera and can
 * sample a texture. The fragment shader divides the camera-to-fragment distance by maxDistance and
 * smoothsteps between 0.4 and 0.9 of it. With the default 1000, a fragment is fully opaque up to
 * 400 units and fully clear beyond 900. The texture's offset and scale are copied into the
 * uvOffsetScale uniform before each upload.
 */
package com.pelmerio.bricks3dengine.material;

import android.content.Context;

import com.pelmerio.bricks3dengine.core.StringUtils;
import com.pelmerio.bricks3dengine.math.Vector4;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.renderer.shader.Uniform;
import com.pelmerio.bricks3dengine.texture.Texture;

public class CameraFadeMaterial extends ShaderMaterial {

    private Texture texture;

    public CameraFadeMaterial() {
        super("CameraFadeMaterial");
        this.setTransparent(true);
        this.precision = Precision.HIGHP;
        this.addUniform("maxDistance", Uniform.Type.f, 1000f);
    }

    public void setMaxDistance(float value) {
        this.uniform("maxDistance").value = value;
    }

    /**
     * Adding map and uvOffsetScale and defining USE_MAP turns on the map includes in both shaders;
     * value is dereferenced here, so it cannot be null.
     */
    public void setTexture(Texture value) {
        this.texture = value;
        this.addUniform("map", Uniform.Type.t, value);
        this.addUniform("uvOffsetScale", Uniform.Type.v4, new Vector4(value.offset.x, value.offset.y, value.scale.x, value.scale.y));
        defines.put("USE_MAP");
    }

    public Texture getTexture() {
        return this.texture;
    }

    @Override
    public String getVertexShader(Context context) {
        return StringUtils.join("varying vec3 vWorldPosition;", "#include <map_pars_vert>", "void main() {", "vWorldPosition = vWorldPosition = (modelMatrix * vec4(position, 1.0)).xyz;", "gl_Position = projectionMatrix * modelViewMatrix * vec4(position, 1.0);", "#include <map_vert>", "}");
    }

    @Override
    public String getFragmentShader(Context context) {
        return StringUtils.join("uniform vec3 color;", "uniform float opacity;", "uniform float maxDistance;", "varying vec3 vWorldPosition;", "#include <map_pars_frag>", "void main() {", "float alpha = 1.0 - smoothstep(0.4, 0.9, distance(cameraPosition, vWorldPosition) / maxDistance);", "vec4 outputColor = vec4(color, opacity);", "#include <map_frag>", "gl_FragColor = vec4(outputColor.rgb, outputColor.a * alpha);", "}");
    }

    @Override
    public void onAssignMaterialUniforms(GLRenderer renderer) {
        // Reads offset and scale again on each assignment, so changes made to the texture after
        // setTexture reach the shader; skipped before any texture is set, when uvOffsetScale does
        // not exist yet.
        if (texture != null) {
            Vector4 uvOffsetScale = (Vector4) uniform("uvOffsetScale").value;
            uvOffsetScale.set(texture.offset.x, texture.offset.y, texture.scale.x, texture.scale.y);
        }
        super.onAssignMaterialUniforms(renderer);
    }
}
