/*
 * Gathers the lights registered through add and, on each setup call, flattens them into per-type
 * float arrays that describe each light relative to the camera, plus one summed ambient color.
 * setup zeroes the counts, walks the list, grows a type's arrays by one slot when its count
 * reaches its buffer size, and then writes scaled color, position or direction and extra
 * parameters at offset count times stride. The counts drive onCompileShader and make up hashValue.
 * When that hash differs from the scene's stored one, the scene updates its materials. The arrays
 * never shrink, and clear empties only the list.
 */
package com.pelmerio.bricks3dengine.renderer;

import android.graphics.Color;

import com.pelmerio.bricks3dengine.camera.Camera;
import com.pelmerio.bricks3dengine.core.ArrayUtils;
import com.pelmerio.bricks3dengine.core.ColorUtils;
import com.pelmerio.bricks3dengine.lights.AmbientLight;
import com.pelmerio.bricks3dengine.lights.DirectionalLight;
import com.pelmerio.bricks3dengine.lights.HemisphereLight;
import com.pelmerio.bricks3dengine.lights.Light;
import com.pelmerio.bricks3dengine.lights.PointLight;
import com.pelmerio.bricks3dengine.lights.SpotLight;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.renderer.shader.Defines;
import com.pelmerio.bricks3dengine.scene.Scene;

import java.util.ArrayList;

public class GLLights {

    /**
     * Sum of every ambient light's RGB times its intensity, rebuilt from zero on each setup.
     */
    protected final float[] ambientLightColor = new float[3];
    /**
     * Flat per-light arrays: colors and directions take three floats per light, and positions take
     * four, with the fourth holding the reciprocal distance.
     */
    protected float[] directionalLightColor;
    protected float[] directionalLightDirection;
    protected float[] pointLightColor;
    protected float[] pointLightPosition;
    protected float[] hemisphereLightUpperColor;
    protected float[] hemisphereLightLowerColor;
    protected float[] hemisphereLightDirection;
    protected float[] spotLightColor;
    protected float[] spotLightPosition;
    protected float[] spotLightDirection;
    protected float[] spotLightConePenumbra;
    /**
     * Counts are the lights written by the last setup, while buffer sizes are the slots the arrays
     * hold; a size only rises, so a frame with fewer lights keeps the old capacity.
     */
    protected byte directionalLightCount = 0;
    protected byte pointLightCount = 0;
    protected byte spotLightCount = 0;
    protected byte hemisphereLightCount = 0;
    protected byte directionalLightBufferSize = 0;
    protected byte pointLightBufferSize = 0;
    protected byte spotLightBufferSize = 0;
    protected byte hemisphereLightBufferSize = 0;
    private final ArrayList<Light> lights = new ArrayList<>();
    private final Vector3 tmpVector = new Vector3();

    public void add(Light light) {
        lights.add(light);
    }

    public void setup(Scene scene, Camera camera) {
        // Cleared because ambient lights add into this array with += rather than overwrite it.
        ambientLightColor[0] = ambientLightColor[1] = ambientLightColor[2] = 0f;

        directionalLightCount = pointLightCount = hemisphereLightCount = spotLightCount = 0;

        for (Light light : lights) {
            final int color = light.getColor();
            final float intensity = light.getIntensity();

            if (light instanceof AmbientLight) {
                // Each channel becomes 0..1 times intensity, for example red 255 at intensity 0.5
                // gives 0.5, and two such lights sum to 1.0.
                ambientLightColor[0] += ((float) Color.red(color)) * (1f / 255f) * intensity;
                ambientLightColor[1] += ((float) Color.green(color)) * (1f / 255f) * intensity;
                ambientLightColor[2] += ((float) Color.blue(color)) * (1f / 255f) * intensity;

            } else if (light instanceof DirectionalLight) {
                // True only when count equals buffer size, so the first frame with two directional
                // lights grows twice and later frames with the same number allocate nothing.
                if (directionalLightCount + 1 - directionalLightBufferSize > 0) {
                    directionalLightColor = ArrayUtils.addAll(directionalLightColor, new float[3]);
                    directionalLightDirection = ArrayUtils.addAll(directionalLightDirection, new float[3]);
                    directionalLightBufferSize++;
                }

                ColorUtils.toFloatArray(color, directionalLightColor, directionalLightCount * 3, intensity);
                // The direction comes from getWorldDirection with the camera passed in, so it is
                // written as the camera sees it.
                light.getWorldDirection(camera).toArray(directionalLightDirection, directionalLightCount * 3);
                directionalLightCount++;

            } else if (light instanceof PointLight) {
                if (pointLightCount + 1 - pointLightBufferSize > 0) {
                    pointLightColor = ArrayUtils.addAll(pointLightColor, new float[3]);
                    pointLightPosition = ArrayUtils.addAll(pointLightPosition, new float[4]);
                    pointLightBufferSize++;
                }

                ColorUtils.toFloatArray(color, pointLightColor, pointLightCount * 3, intensity);
                // Takes the translation out of the light's matrix and moves it into camera space
                // with the camera's inverse matrix, filling the first three of this light's four
                // floats.
                tmpVector.setFromMatrixPosition(light.matrix).applyMatrix4(camera.inverseMatrix).toArray(pointLightPosition, pointLightCount * 4);
                // Stores the reciprocal distance, for example distance 10 gives 0.1; under float
                // division a distance of 0 gives positive infinity.
                pointLightPosition[pointLightCount * 4 + 3] = 1f / ((PointLight) light).getDistance();
                pointLightCount++;

            } else if (light instanceof HemisphereLight) {
                if (hemisphereLightCount + 1 - hemisphereLightBufferSize > 0) {
                    hemisphereLightUpperColor = ArrayUtils.addAll(hemisphereLightUpperColor, new float[3]);
                    hemisphereLightLowerColor = ArrayUtils.addAll(hemisphereLightLowerColor, new float[3]);
                    hemisphereLightDirection = ArrayUtils.addAll(hemisphereLightDirection, new float[3]);
                    hemisphereLightBufferSize++;
                }

                final HemisphereLight hemisphereLight = (HemisphereLight) light;
                // Both hemisphere colors are scaled by the same intensity, and the light's plain
                // getColor value is not used for this type.
                ColorUtils.toFloatArray(hemisphereLight.getUpperColor(), hemisphereLightUpperColor, hemisphereLightCount * 3, intensity);
                ColorUtils.toFloatArray(hemisphereLight.getLowerColor(), hemisphereLightLowerColor, hemisphereLightCount * 3, intensity);
                light.getWorldDirection(camera).toArray(hemisphereLightDirection, hemisphereLightCount * 3);
                hemisphereLightCount++;

            } else if (light instanceof SpotLight) {
                if (spotLightCount + 1 - spotLightBufferSize > 0) {
                    spotLightColor = ArrayUtils.addAll(spotLightColor, new float[3]);
                    spotLightPosition = ArrayUtils.addAll(spotLightPosition, new float[4]);
                    spotLightDirection = ArrayUtils.addAll(spotLightDirection, new float[3]);
                    spotLightConePenumbra = ArrayUtils.addAll(spotLightConePenumbra, new float[2]);
                    spotLightBufferSize++;
                }

                final SpotLight spotLight = (SpotLight) light;
                ColorUtils.toFloatArray(color, spotLightColor, spotLightCount * 3, intensity);
                tmpVector.setFromMatrixPosition(light.matrix).applyMatrix4(camera.inverseMatrix).toArray(spotLightPosition, spotLightCount * 4);
                spotLightPosition[spotLightCount * 4 + 3] = 1f / spotLight.getDistance();
                light.getWorldDirection(camera).toArray(spotLightDirection, spotLightCount * 3);
                // Stores the cosine of the outer cone angle, then of the inner angle angle × (1 −
                // penumbra); for angle π/3 and penumbra 0.5 this gives 0.5 and about 0.866.
                spotLightConePenumbra[spotLightCount * 2 + 0] = (float) Math.cos(spotLight.getAngle());
                spotLightConePenumbra[spotLightCount * 2 + 1] = (float) Math.cos(spotLight.getAngle() * (1f - spotLight.getPenumbra()));
                spotLightCount++;
            }
        }

        // The hash depends only on the four counts, so moving or recoloring lights never triggers
        // an update, and an empty stored hash is just filled in without forcing one.
        final String lightsHash = hashValue();
        if (!scene._lightsHash.equals(lightsHash)) {
            if (!scene._lightsHash.isEmpty()) {
                scene.forceMaterialsUpdate();
            }
            scene._lightsHash = lightsHash;
        }
    }

    /**
     * Uses the counts from the last setup, so setup must run before shaders compile; a type with
     * no lights adds no define at all.
     */
    public void onCompileShader(Defines defines) {
        if (directionalLightCount > 0)
            defines.put("DIRECTIONAL_LIGHT_COUNT", directionalLightCount);

        if (pointLightCount > 0)
            defines.put("POINT_LIGHT_COUNT", pointLightCount);

        if (hemisphereLightCount > 0)
            defines.put("HEMISPHERE_LIGHT_COUNT", hemisphereLightCount);

        if (spotLightCount > 0)
            defines.put("SPOT_LIGHT_COUNT", spotLightCount);
    }

    /**
     * Keeps counts and arrays as they are until the next setup rebuilds them.
     */
    public void clear() {
        lights.clear();
    }

    /**
     * Order is directional, point, hemisphere, spot, for example 1, 2, 0, 1 gives "1_2_0_1".
     */
    public String hashValue() {
        return directionalLightCount + "_" + pointLightCount + "_" + hemisphereLightCount + "_" + spotLightCount;
    }
}
