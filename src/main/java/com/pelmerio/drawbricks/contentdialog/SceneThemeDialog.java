/*
 * Lets the user pick a scene background from a grid of thumbnails laid out five per row. COLOR and
 * TEXTURE themes get their thumbnail at once. All other theme types get a placeholder, and their
 * views are handed to loadImageViews, which renders each theme off screen on a worker thread and
 * posts the bitmap back to the UI thread. Tapping a thumbnail stores the theme id under
 * "scene_theme" in the default shared preferences, makes it the helper's current theme, requests
 * an update and closes the dialog.
 */
package com.pelmerio.drawbricks.contentdialog;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.pelmerio.bricks3dengine.GLPixelBuffer;
import com.pelmerio.bricks3dengine.camera.Camera;
import com.pelmerio.bricks3dengine.camera.PerspectiveCamera;
import com.pelmerio.bricks3dengine.core.ColorUtils;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.core.ImageUtils;
import com.pelmerio.bricks3dengine.geometries.BoxGeometry;
import com.pelmerio.bricks3dengine.geometries.SphereGeometry;
import com.pelmerio.bricks3dengine.material.CubeMaterial;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.ShaderMaterial;
import com.pelmerio.bricks3dengine.material.SkyMaterial;
import com.pelmerio.bricks3dengine.material.StarfieldMaterial;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.bricks3dengine.texture.CompressedCubeTexture;
import com.pelmerio.bricks3dengine.texture.CubeTexture;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.drawbricks.app.SceneTheme;
import com.pelmerio.drawbricks.app.SceneThemeHelper;
import com.pelmerio.drawbricks.myg.R;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

public class SceneThemeDialog extends ContentDialog {
    private final SceneThemeHelper sceneThemeHelper;

    public SceneThemeDialog(AppCompatActivity activity, SceneThemeHelper sceneThemeHelper) {
        super(activity, R.layout.scene_theme_dialog);
        this.sceneThemeHelper = sceneThemeHelper;
    }

    /**
     * Each ImageView must carry its SceneTheme in its tag when passed in; the tag is cleared once
     * the thumbnail is set.
     */
    private void loadImageViews(ArrayList<ImageView> imageViews) {
        // A single-thread executor runs one task that creates, uses and destroys its own 128×128
        // pixel buffer and renderer. shutdown() right after execute lets that task finish and then
        // ends the thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            GLPixelBuffer glPixelBuffer = new GLPixelBuffer(128, 128);
            GLRenderer renderer = new GLRenderer(activity);
            Scene scene = renderer.getScene();
            Camera camera = new PerspectiveCamera(65f, 1f, 0.1f, 10F);
            renderer.setCamera(camera);
            glPixelBuffer.setRenderer(renderer);

            for (ImageView imageView : imageViews) {
                // One scene and camera serve every theme, so the previous mesh is removed and the
                // camera's rotation is reset before each branch rotates it again.
                scene.removeAllChildren();
                camera.quaternion.identity();

                SceneTheme sceneTheme = (SceneTheme) imageView.getTag();
                Mesh mesh;

                if (sceneTheme.type == SceneTheme.Type.CUBEMAP) {
                    String texturePath = "textures/scene_theme/" + sceneTheme.id;
                    CubeTexture texture;

                    // A cubemap is either a directory of six PNG faces, whose texture is flipped
                    // on X, or a single deflated compressed file with the .pkmd extension.
                    if (FileUtils.isDirectory(activity, texturePath)) {
                        texture = new CubeTexture();
                        texture.setFlipX(true);

                        texture.setImageNegativeX(activity, texturePath + "/nx.png");
                        texture.setImagePositiveX(activity, texturePath + "/px.png");
                        texture.setImageNegativeY(activity, texturePath + "/ny.png");
                        texture.setImagePositiveY(activity, texturePath + "/py.png");
                        texture.setImageNegativeZ(activity, texturePath + "/nz.png");
                        texture.setImagePositiveZ(activity, texturePath + "/pz.png");
                    } else {
                        texture = CompressedCubeTexture.createFromDeflatedFile(activity, texturePath + ".pkmd");
                    }

                    BoxGeometry geometry = new BoxGeometry(1f, 1f, 1f);
                    geometry.normals.clear();

                    Material material = new CubeMaterial(texture);
                    // The camera sits at the origin inside the unit box, so front faces are culled
                    // to draw the inner faces. With depth test and depth write off, the box
                    // renders as a backdrop.
                    material.setFaceCulling(Material.FaceCulling.FRONT);
                    material.setDepthTest(false);
                    material.setDepthWrite(false);

                    mesh = new Mesh(geometry, material);
                    camera.rotateY((float) Math.PI);
                } else {
                    int count = sceneTheme.colors.length;
                    float[] stops = new float[count];

                    for (int i = 0; i < count; i++) {
                        // Spreads the gradient stops evenly over 0.325 to 0.675. For three colors
                        // the stops are 0.325, 0.5 and 0.675.
                        stops[i] = (float) i / (count - 1) * 0.35f + 0.325f;
                    }

                    ShaderMaterial shaderMaterial = null;

                    if (sceneTheme.type == SceneTheme.Type.SKY) {
                        float lightness = ColorUtils.getLightness(sceneTheme.lightColor);
                        SkyMaterial skyMaterial = new SkyMaterial(activity);
                        skyMaterial.setCloudScale(4);
                        skyMaterial.setStarDistance(20);
                        // A light color with lightness below 0.5 turns on night mode and halves
                        // the sun scale, from 0.025 to 0.0125.
                        skyMaterial.setNightMode(lightness < 0.5f);
                        skyMaterial.setSunPosition(sceneTheme.lightPosition);
                        skyMaterial.setColor(sceneTheme.color);
                        skyMaterial.setSunScale(lightness < 0.5f ? 0.0125f : 0.025f);
                        skyMaterial.setColors(sceneTheme.colors, stops);
                        shaderMaterial = skyMaterial;
                    } else if (sceneTheme.type == SceneTheme.Type.STARFIELD) {
                        StarfieldMaterial starfieldMaterial = new StarfieldMaterial(activity);
                        shaderMaterial = starfieldMaterial;

                        starfieldMaterial.setStarDistance(20);
                        starfieldMaterial.setColors(sceneTheme.colors, stops);

                        // Optional JSON properties switch the nebula on and give its two colors as
                        // color strings at indices 0 and 1.
                        if (sceneTheme.materialProperties != null) {
                            starfieldMaterial.setNebulaVisible(sceneTheme.materialProperties.optBoolean("nebulaVisible", false));
                            JSONArray nebulaColors = sceneTheme.materialProperties.optJSONArray("nebulaColors");

                            if (nebulaColors != null) {
                                starfieldMaterial.setNebulaColors(Color.parseColor(nebulaColors.optString(0)), Color.parseColor(nebulaColors.optString(1)));
                            }
                        }
                    }

                    // The camera's far plane of 10 and near plane of 0.1 keep this radius-1
                    // sphere, seen from the origin, inside the view range.
                    SphereGeometry geometry = new SphereGeometry(1, 64, 64);
                    geometry.normals.clear();
                    mesh = new Mesh(geometry, shaderMaterial);
                    camera.rotateY(Mathf.toRadians(-110));
                }

                // Culling is turned off so the backdrop mesh is drawn even though it surrounds the
                // camera.
                mesh.setFrustumCulling(Object3D.FrustumCulling.DISABLED);
                scene.addChild(mesh);

                Bitmap bitmap = glPixelBuffer.generateBitmap();

                // Frees the mesh's resources before the next theme reuses the scene.
                for (Object3D object : scene.getChildren()) {
                    object.onDestroy();
                }

                // The bitmap is applied on the UI thread because Android views may only be changed
                // there.
                activity.runOnUiThread(() -> {
                    imageView.setImageBitmap(bitmap);
                    imageView.setTag(null);
                });
            }

            renderer.onDestroy();
            glPixelBuffer.onDestroy();
        });
        executor.shutdown();
    }

    @Override
    public void create() {
        SceneTheme[] sceneThemes = sceneThemeHelper.getSceneThemes();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);

        LinearLayout linearLayout = findViewById(R.id.contentView);

        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        ArrayList<ImageView> loadingImageViews = new ArrayList<>();
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout subLinearLayout = null;

        for (int i = 0, len = sceneThemes.length; i < len; i++) {
            SceneTheme sceneTheme = sceneThemes[i];

            // Starts a new horizontal row on every fifth theme, so 12 themes give rows of 5, 5 and
            // 2. At i = 0 a row is always created, so subLinearLayout is set before it is used.
            if (i % 5 == 0) {
                subLinearLayout = new LinearLayout(activity);
                subLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
                linearLayout.addView(subLinearLayout, layoutParams);
            }

            View listItem = layoutInflater.inflate(R.layout.scene_theme_list_item, linearLayout, false);
            ImageView imageView = listItem.findViewById(R.id.ivThumbnail);

            // COLOR and TEXTURE themes need no rendering. Every other type is shown with a
            // placeholder and queued for loadImageViews through its tag.
            if (sceneTheme.type == SceneTheme.Type.COLOR) {
                imageView.setBackgroundColor(sceneTheme.color);
            } else if (sceneTheme.type == SceneTheme.Type.TEXTURE) {
                Bitmap bitmap = ImageUtils.getBitmapFromAsset(activity, "textures/scene_theme/" + sceneTheme.id + ".png");
                imageView.setBackground(new BitmapDrawable(activity.getResources(), bitmap));
            } else {
                imageView.setImageResource(R.drawable.unknown);
                imageView.setTag(sceneTheme);
                loadingImageViews.add(imageView);
            }

            // The selected theme is found by reference equality with the helper's current theme.
            if (sceneThemeHelper.getCurrentSceneTheme() == sceneTheme) {
                listItem.findViewById(R.id.ivSelectedIcon).setVisibility(View.VISIBLE);
            } else {
                listItem.findViewById(R.id.ivSelectedIcon).setVisibility(View.GONE);
            }

            listItem.setClickable(true);
            listItem.setFocusable(true);

            listItem.setOnClickListener(view -> {
                sharedPreferences.edit().putString("scene_theme", sceneTheme.id).apply();
                sceneThemeHelper.setCurrentSceneTheme(sceneTheme);
                sceneThemeHelper.requestUpdate();
                dismiss();
            });

            subLinearLayout.addView(listItem);
        }

        loadImageViews(loadingImageViews);
    }
}
