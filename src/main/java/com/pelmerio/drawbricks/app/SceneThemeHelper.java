/*
 * Loads the list of scene themes from a raw JSON resource, tracks the current one and applies it
 * to the renderer's scene. requestUpdate() queues update() for the start of the next drawn frame
 * and asks for a render. update() builds or reuses the background for the theme's type, then sets
 * lights, fog and precipitation, and in MainActivity also the water and the grid. animate() runs
 * each frame to advance the sky material and draw precipitation.
 */
package com.pelmerio.drawbricks.app;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.pelmerio.bricks3dengine.core.ColorUtils;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.core.ImageUtils;
import com.pelmerio.bricks3dengine.lights.AmbientLight;
import com.pelmerio.bricks3dengine.lights.Light;
import com.pelmerio.bricks3dengine.material.SkyMaterial;
import com.pelmerio.bricks3dengine.material.StarfieldMaterial;
import com.pelmerio.bricks3dengine.material.WaterMaterial;
import com.pelmerio.bricks3dengine.particle.PrecipitationManager;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.scene.Background;
import com.pelmerio.bricks3dengine.scene.ColorBackground;
import com.pelmerio.bricks3dengine.scene.MaterialBackground;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.bricks3dengine.scene.TextureBackground;
import com.pelmerio.bricks3dengine.texture.CompressedCubeTexture;
import com.pelmerio.bricks3dengine.texture.CubeTexture;
import com.pelmerio.bricks3dengine.texture.Filter;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dengine.texture.WrapMode;
import com.pelmerio.drawbricks.BaseActivity;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.myg.R;

import java.util.EnumMap;

import org.json.JSONArray;
import org.json.JSONException;

public class SceneThemeHelper {
    private final BaseActivity activity;
    /**
     * Holds one Background per theme type, created on first use. Switching between themes of the
     * same type only re-applies that theme's settings to the existing object.
     */
    private final EnumMap<SceneTheme.Type, Background> backgroundMap = new EnumMap<>(SceneTheme.Type.class);
    private SceneTheme currentSceneTheme;
    private SceneTheme[] sceneThemes;
    /**
     * Replaced on every update(); null when the current theme has no precipitation.
     */
    private PrecipitationManager precipitationManager;

    public SceneThemeHelper(BaseActivity activity) {
        this.activity = activity;

        // A parse error is only logged. sceneThemes may then stay null or be partly filled with
        // null entries.
        try {
            JSONArray jsonArray = new JSONArray(FileUtils.readString(activity, R.raw.scene_themes));
            sceneThemes = new SceneTheme[jsonArray.length()];

            for (int i = 0; i < sceneThemes.length; i++) {
                SceneTheme sceneTheme = new SceneTheme(jsonArray.getJSONObject(i));
                sceneThemes[i] = sceneTheme;
                // The theme with id "color-1" is the initial one. Without it currentSceneTheme
                // stays null, and requestUpdate() does nothing until a theme is set.
                if (sceneTheme.id.equals("color-1")) {
                    currentSceneTheme = sceneTheme;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unknown ids fall back to the first theme. With a null or empty list the indexing throws and
     * the exception is swallowed, which leaves the current theme unchanged.
     */
    public void setCurrentSceneTheme(String id) {
        try {
            currentSceneTheme = sceneThemes[0];
            for (SceneTheme theme : sceneThemes) {
                if (theme.id.equals(id)) {
                    currentSceneTheme = theme;
                    break;
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Accepts any theme, including one not in the list. Passing null makes requestUpdate() a
     * no-op.
     */
    public void setCurrentSceneTheme(SceneTheme sceneTheme) {
        currentSceneTheme = sceneTheme;
    }

    public SceneTheme getCurrentSceneTheme() {
        return currentSceneTheme;
    }

    public SceneTheme[] getSceneThemes() {
        return sceneThemes;
    }

    /**
     * Runs on the render thread, queued by requestUpdate(). The lightness of the theme's light
     * colour decides sky night mode and the ambient colour below.
     */
    private void update() {
        if (currentSceneTheme == null) return;
        float lightness = ColorUtils.getLightness(currentSceneTheme.lightColor);

        // UNKNOWN has no case, so no background is built for it and the map lookup after the
        // switch yields null.
        switch (currentSceneTheme.type) {
            case COLOR: {
                if (!backgroundMap.containsKey(currentSceneTheme.type)) {
                    backgroundMap.put(currentSceneTheme.type, new ColorBackground());
                }
                ColorBackground background = (ColorBackground) backgroundMap.get(currentSceneTheme.type);
                background.setColor(currentSceneTheme.color);
                break;
            }
            case TEXTURE: {
                if (!backgroundMap.containsKey(currentSceneTheme.type)) {
                    TextureBackground background = new TextureBackground();
                    background.setMode(TextureBackground.Mode.CUBE);
                    background.setShowBorderFrame(true);
                    backgroundMap.put(currentSceneTheme.type, background);
                }
                // The image is read from assets on every update and wrapped in a new texture with
                // nearest filtering, repeat wrapping and scale 8.
                Bitmap bitmap = ImageUtils.getBitmapFromAsset(activity, "textures/scene_theme/" + currentSceneTheme.id + ".png");
                Texture texture = new Texture(bitmap);
                texture.setFilter(Filter.NEAREST);
                texture.setWrapMode(WrapMode.REPEAT);
                texture.scale.set(8);
                TextureBackground background = (TextureBackground) backgroundMap.get(currentSceneTheme.type);
                background.setTexture(texture);
                break;
            }
            case CUBEMAP: {
                if (!backgroundMap.containsKey(currentSceneTheme.type)) {
                    TextureBackground background = new TextureBackground();
                    background.setMode(TextureBackground.Mode.CUBE);
                    backgroundMap.put(currentSceneTheme.type, background);
                }
                // A cube map comes from a directory of six face images (nx to pz) when one exists,
                // otherwise from the <id>.pkmd file.
                String path = "textures/scene_theme/" + currentSceneTheme.id;
                CubeTexture cubeTexture;
                if (FileUtils.isDirectory(activity, path)) {
                    cubeTexture = new CubeTexture();
                    cubeTexture.setFlipX(true);
                    cubeTexture.setImageNegativeX(activity, path + "/nx.png");
                    cubeTexture.setImagePositiveX(activity, path + "/px.png");
                    cubeTexture.setImageNegativeY(activity, path + "/ny.png");
                    cubeTexture.setImagePositiveY(activity, path + "/py.png");
                    cubeTexture.setImageNegativeZ(activity, path + "/nz.png");
                    cubeTexture.setImagePositiveZ(activity, path + "/pz.png");
                } else {
                    cubeTexture = CompressedCubeTexture.createFromDeflatedFile(activity, path + ".pkmd");
                }
                TextureBackground background = (TextureBackground) backgroundMap.get(currentSceneTheme.type);
                background.setTexture(cubeTexture);
                break;
            }
            case SKY: {
                if (!backgroundMap.containsKey(currentSceneTheme.type)) {
                    MaterialBackground background = new MaterialBackground();
                    background.setMaterial(new SkyMaterial(activity));
                    background.setSize(SceneUtils.FOG_START);
                    backgroundMap.put(currentSceneTheme.type, background);
                }
                MaterialBackground background = (MaterialBackground) backgroundMap.get(currentSceneTheme.type);
                SkyMaterial material = (SkyMaterial) background.getMaterial();
                // Lightness below 0.5 selects night mode and the smaller sun scale, 0.00175;
                // otherwise day mode uses 0.005.
                material.setNightMode(lightness < 0.5f);
                material.setSunScale(lightness >= 0.5f ? 0.005f : 0.00175f);
                material.setSunPosition(currentSceneTheme.lightPosition);
                material.setColor(currentSceneTheme.color);
                material.setColors(currentSceneTheme.colors, currentSceneTheme.colorStops);
                break;
            }
            case STARFIELD: {
                if (!backgroundMap.containsKey(currentSceneTheme.type)) {
                    MaterialBackground background = new MaterialBackground();
                    background.setSize(SceneUtils.FOG_START);
                    StarfieldMaterial material = new StarfieldMaterial(activity);
                    material.setStarDistance(100);
                    background.setMaterial(material);
                    backgroundMap.put(currentSceneTheme.type, background);
                }
                MaterialBackground background = (MaterialBackground) backgroundMap.get(currentSceneTheme.type);
                StarfieldMaterial material = (StarfieldMaterial) background.getMaterial();
                material.setColors(currentSceneTheme.colors, currentSceneTheme.colorStops);
                // Reset first because the material is reused. Without this reset, a theme lacking
                // materialProperties would keep the previous starfield's nebula setting.
                // nebulaColors supplies two colours from its first two entries.
                material.setNebulaVisible(false);
                if (currentSceneTheme.materialProperties != null) {
                    material.setNebulaVisible(currentSceneTheme.materialProperties.optBoolean("nebulaVisible", false));
                    JSONArray nebulaColors = currentSceneTheme.materialProperties.optJSONArray("nebulaColors");
                    if (nebulaColors != null) {
                        material.setNebulaColors(Color.parseColor(nebulaColors.optString(0)), Color.parseColor(nebulaColors.optString(1)));
                    }
                }
                break;
            }
        }

        Scene scene = activity.getRenderer().getScene();

        scene.setBackground(backgroundMap.get(currentSceneTheme.type));

        // The lights are found by the names that SceneUtils.createLights gives them, so that
        // method is expected to have run on this scene.
        AmbientLight ambientLight = (AmbientLight) scene.getChildByName("AmbientLight");
        // The ambient light takes the theme's light colour only when that colour is darker than
        // the default ambient colour. For example, a white theme light keeps the default grey, so
        // ambient lightness never rises above the default's.
        if (lightness < ColorUtils.getLightness(SceneUtils.AMBIENT_LIGHT_COLOR)) {
            ambientLight.setColor(currentSceneTheme.lightColor);
        } else {
            ambientLight.setColor(SceneUtils.AMBIENT_LIGHT_COLOR);
        }

        Light primaryLight = (Light) scene.getChildByName("PrimaryLight");
        primaryLight.setColor(currentSceneTheme.lightColor);
        primaryLight.position.copy(currentSceneTheme.lightPosition);

        Light secondaryLight = (Light) scene.getChildByName("SecondaryLight");
        secondaryLight.setColor(currentSceneTheme.lightColor);
        // The secondary light sits at the negated theme position, on the opposite side from the
        // primary light.
        secondaryLight.position.copy(currentSceneTheme.lightPosition).negate();

        // Fog uses the gradient's interpolated colour, or the solid colour when the theme has no
        // gradient.
        scene.getFog().setColor(currentSceneTheme.getInterpolatedColor());

        precipitationManager = currentSceneTheme.precipitation != null ? new PrecipitationManager(activity, currentSceneTheme.precipitation) : null;

        if (activity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) activity;

            // Only a MainActivity with terrain has a water material, whose sun colour follows the
            // theme light. The grid is refreshed in any MainActivity.
            if (mainActivity.hasTerrain()) {
                WaterMaterial waterMaterial = mainActivity.getTerrainManager().getWaterMaterial();
                if (waterMaterial != null) {
                    waterMaterial.setSunColor(currentSceneTheme.lightColor);
                }
            }

            mainActivity.getVisualGrid().update();
        }
    }

    /**
     * update() is queued for the start of the next drawn frame, and a render is requested so that
     * frame is actually drawn.
     */
    public synchronized void requestUpdate() {
        if (currentSceneTheme == null) return;
        activity.getRenderer().runOnBeginDrawFrame(this::update);
        activity.getGLView().requestRender();
    }

    /**
     * Called per frame. Advances the sky material only while the scene background is a
     * MaterialBackground holding a SkyMaterial, then renders any precipitation. Exceptions inside
     * are swallowed.
     */
    public synchronized void animate(float deltaTime) {
        try {
            GLRenderer renderer = activity.getRenderer();
            Background background = renderer.getScene().getBackground();

            if (background instanceof MaterialBackground) {
                MaterialBackground materialBackground = (MaterialBackground) background;
                if (materialBackground.getMaterial() instanceof SkyMaterial) {
                    SkyMaterial material = (SkyMaterial) materialBackground.getMaterial();
                    material.update(deltaTime);
                }
            }

            if (precipitationManager != null) {
                precipitationManager.render(renderer);
            }
        } catch (Exception ignored) {
        }
    }
}
