package com.pelmerio.bricks3dengine.material;

import android.content.Context;

import com.pelmerio.bricks3dengine.R;
import com.pelmerio.bricks3dengine.core.ColorUtils;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.renderer.shader.Uniform;

/**
 * A sky on the inside of a sphere around the camera: a vertical gradient of colours at stops
 * (0 straight down, 0.5 the horizon, 1 straight up), a sun disc in the material colour, drifting
 * clouds and, in night mode, stars.
 */
public class SkyMaterial extends ShaderMaterial {
    private final Context context;

    public SkyMaterial(Context context) {
        super("SkyMaterial");
        this.context = context;
        addUniform("sunDirection", Uniform.Type.v3, new Vector3(0, 1, 0));
        addUniform("sunScale", Uniform.Type.f, 0.005f);
        addUniform("nightMode", Uniform.Type.b, false);
        addUniform("cloudScale", Uniform.Type.f, 1f);
        addUniform("starDistance", Uniform.Type.f, 50f);
        addUniform("time", Uniform.Type.f, 0f);
        setColors(new int[]{0x4a90e2, 0xbfe3ff}, new float[]{0.5f, 0.75f});
        color = 0xffffff;
        faceCulling = FaceCulling.NONE;
        setDepthWrite(false);
        precision = Precision.HIGHP;
    }

    /**
     * The gradient, one stop (0..1, ascending) per colour; at least two colours.
     */
    public void setColors(int[] colors, float[] stops) {
        setGradient(this, colors, stops);
    }

    /**
     * Sets the gradient uniforms that the sky and starfield shaders share.
     */
    static void setGradient(ShaderMaterial material, int[] colors, float[] stops) {
        float[] array = new float[colors.length * 3];
        for (int i = 0; i < colors.length; i++) ColorUtils.toFloatArray(colors[i], array, i * 3);
        material.addUniform("skyColors", Uniform.Type.fv3, array);
        material.addUniform("skyStops", Uniform.Type.fv1, stops.clone());
        material.defines.put("COLOR_STOP_COUNT", colors.length);
        material.needsUpdate = true;
    }

    public void setNightMode(boolean nightMode) {
        uniform("nightMode").value = nightMode;
    }

    /**
     * Only the direction of the position counts.
     */
    public void setSunPosition(Vector3 position) {
        ((Vector3) uniform("sunDirection").value).copy(position).normalize();
    }

    /**
     * The sun's angular size, as 1 - cos of its radius.
     */
    public void setSunScale(float sunScale) {
        uniform("sunScale").value = sunScale;
    }

    /**
     * Larger values give larger clouds.
     */
    public void setCloudScale(float cloudScale) {
        uniform("cloudScale").value = cloudScale;
    }

    /**
     * Star cells per unit of direction; more gives smaller, denser stars.
     */
    public void setStarDistance(float starDistance) {
        uniform("starDistance").value = starDistance;
    }

    /**
     * Moves the clouds on by deltaTime seconds.
     */
    public void update(float deltaTime) {
        uniform("time").value = (float) uniform("time").value + deltaTime;
    }

    @Override
    public String getVertexShader(Context context) {
        return FileUtils.readString(this.context, R.raw.sky_material_vert);
    }

    @Override
    public String getFragmentShader(Context context) {
        return FileUtils.readString(this.context, R.raw.sky_material_frag);
    }
}
