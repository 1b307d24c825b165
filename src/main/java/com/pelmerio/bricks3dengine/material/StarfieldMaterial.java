package com.pelmerio.bricks3dengine.material;

import android.content.Context;

import com.pelmerio.bricks3dengine.R;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.renderer.shader.Uniform;

/**
 * Space on the inside of a sphere around the camera: a vertical gradient of colours at stops,
 * stars and an optional two-coloured nebula.
 */
public class StarfieldMaterial extends ShaderMaterial {
    private final Context context;

    public StarfieldMaterial(Context context) {
        super("StarfieldMaterial");
        this.context = context;
        addUniform("starDistance", Uniform.Type.f, 50f);
        addUniform("nebulaVisible", Uniform.Type.b, false);
        addUniform("nebulaColor1", Uniform.Type.c, 0x6a1b9a);
        addUniform("nebulaColor2", Uniform.Type.c, 0x0277bd);
        setColors(new int[]{0x000000, 0x050510}, new float[]{0.5f, 0.75f});
        faceCulling = FaceCulling.NONE;
        setDepthWrite(false);
        precision = Precision.HIGHP;
    }

    /**
     * The gradient, one stop (0..1, ascending) per colour; at least two colours.
     */
    public void setColors(int[] colors, float[] stops) {
        SkyMaterial.setGradient(this, colors, stops);
    }

    /**
     * Star cells per unit of direction; more gives smaller, denser stars.
     */
    public void setStarDistance(float starDistance) {
        uniform("starDistance").value = starDistance;
    }

    public void setNebulaVisible(boolean visible) {
        uniform("nebulaVisible").value = visible;
    }

    public void setNebulaColors(int color1, int color2) {
        uniform("nebulaColor1").value = color1;
        uniform("nebulaColor2").value = color2;
    }

    @Override
    public String getVertexShader(Context context) {
        return FileUtils.readString(this.context, R.raw.sky_material_vert);
    }

    @Override
    public String getFragmentShader(Context context) {
        return FileUtils.readString(this.context, R.raw.starfield_material_frag);
    }
}
