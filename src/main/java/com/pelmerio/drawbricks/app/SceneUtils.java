/*
 * Holds scene-wide camera, fog and light constants and builds the default light setup, which
 * SceneThemeHelper later finds by name to recolour and reposition.
 */
package com.pelmerio.drawbricks.app;

import com.pelmerio.bricks3dengine.lights.AmbientLight;
import com.pelmerio.bricks3dengine.lights.DirectionalLight;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.scene.Scene;

public class SceneUtils {
    public static final short CAMERA_MIN_DISTANCE = 250;
    public static final short CAMERA_MAX_DISTANCE = 10000;
    public static final short CAMERA_NEAR = 16;
    public static final int CAMERA_FAR = 80000;
    public static final int FOG_START = 60000;
    public static final int AMBIENT_LIGHT_COLOR = 0x808080;
    public static final int LIGHT_COLOR = 0xffffff;
    /**
     * (16 * 32, 800, 19 * 64) evaluates to (512, 800, 1216).
     */
    public static final Vector3 cameraPosition = new Vector3(16 * 32, 800, 19 * 64);
    /**
     * SceneTheme uses this same object as its default light position.
     */
    public static final Vector3 lightPosition = new Vector3(0.5f, 0.85f, 0.25f);
    public static final int WORLD_WALL_CULL_DISTANCE = 20000;

    /**
     * Adds lights only when the scene has none of the three names; if any one of them exists,
     * nothing is added. Both directional lights start at LIGHT_COLOR, with 0.8 passed for the
     * primary and 0.2 for the secondary, and the secondary is placed at the negated light
     * position.
     */
    public static void createLights(Scene scene) {
        if (scene != null && scene.getChildByName("AmbientLight") == null && scene.getChildByName("PrimaryLight") == null && scene.getChildByName("SecondaryLight") == null) {
            AmbientLight ambientLight = new AmbientLight(SceneUtils.AMBIENT_LIGHT_COLOR);
            ambientLight.setName("AmbientLight");
            scene.addChild(ambientLight);

            DirectionalLight primaryLight = new DirectionalLight(SceneUtils.LIGHT_COLOR, 0.8f);
            primaryLight.position.copy(SceneUtils.lightPosition);
            primaryLight.setName("PrimaryLight");
            scene.addChild(primaryLight);

            DirectionalLight secondaryLight = new DirectionalLight(SceneUtils.LIGHT_COLOR, 0.2f);
            secondaryLight.position.copy(SceneUtils.lightPosition).negate();
            secondaryLight.setName("SecondaryLight");
            scene.addChild(secondaryLight);
        }
    }
}
