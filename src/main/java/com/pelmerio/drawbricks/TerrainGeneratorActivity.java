/*
 * Lets the user generate heightfield terrain through TerrainManager, scatter meshes on it, tune
 * settings in popups and return the result to the caller. Click handlers only set two volatile
 * request flags; onDrawFrame reads them, generates terrain, then scatters meshes in the same
 * frame, then renders the map preview bitmap on a worker thread. onSurfaceChanged creates the
 * camera, orbit controls and terrain manager on the first surface and queues the first generation;
 * later calls only update the aspect ratio. The options popups do not open while a request is
 * pending, and Done packs the height map, colors, sizes, water visibility and scatter data into
 * the result intent.
 */
package com.pelmerio.drawbricks;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.pelmerio.bricks3dengine.GLView;
import com.pelmerio.bricks3dengine.animation.CubicBezierInterpolator;
import com.pelmerio.bricks3dengine.animation.Easing;
import com.pelmerio.bricks3dengine.camera.PerspectiveCamera;
import com.pelmerio.bricks3dengine.controls.OrbitControls;
import com.pelmerio.bricks3dengine.core.AppUtils;
import com.pelmerio.bricks3dengine.core.Clock;
import com.pelmerio.bricks3dengine.core.Viewport;
import com.pelmerio.bricks3dengine.geometries.HeightfieldGeometry;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.objects.WaterMesh;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.scene.Fog;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.bricks3dengine.widget.NumberPicker;
import com.pelmerio.bricks3dengine.widget.SeekBar;
import com.pelmerio.bricks3dengine.widget.SelectableButtonGroup;
import com.pelmerio.drawbricks.app.SceneThemeHelper;
import com.pelmerio.drawbricks.app.SceneUtils;
import com.pelmerio.drawbricks.myg.R;
import com.pelmerio.drawbricks.terrain.ColorOptionsPopup;
import com.pelmerio.drawbricks.terrain.ScatterElement;
import com.pelmerio.drawbricks.terrain.ScatterElementAdapter;
import com.pelmerio.drawbricks.terrain.TerrainManager;
import com.pelmerio.drawbricks.widget.CubicBezierView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

public class TerrainGeneratorActivity extends BaseActivity implements View.OnTouchListener,
        GLRenderer.OnSurfaceChangedListener, GLRenderer.OnDrawFrameListener {

    private PerspectiveCamera camera;
    private OrbitControls orbitControls;
    private TerrainManager terrainManager;
    /**
     * Marks that the first onSurfaceChanged has built the camera and terrain; read and written
     * only there.
     */
    private boolean initialized = false;
    /**
     * Set by click handlers and onSurfaceChanged, cleared in onDrawFrame; volatile makes each
     * change visible across those threads.
     */
    private volatile boolean requestGenerateTerrain = false;
    private volatile boolean requestScatterMeshes = false;
    /**
     * The same instance is edited in place by the settings popup and set on the map generator
     * before each generation, so curve edits take effect at the next generation.
     */
    private final CubicBezierInterpolator cubicBezierInterpolator = new CubicBezierInterpolator(0.66f, 0.28f, 0.69f, 0.16f);
    /**
     * Range behind the roughness seek bar: 0 to 100 maps linearly here, so 50 gives lerp(2, 32,
     * 0.5) = 17, and roughness 17 shows as 50.
     */
    private final byte minRoughness = 2;
    private final byte maxRoughness = 32;
    /**
     * Range behind the smoothness seek bar: smoothness 3 shows as 30, and 30 maps back to 3.
     */
    private final byte minSmoothness = 0;
    private final byte maxSmoothness = 10;
    /**
     * The same array goes to scatterMeshes and to the scatter popup's adapter, so edits in the
     * popup change what the next scatter uses.
     */
    private final ScatterElement[] scatterElements = new ScatterElement[]{
            new ScatterElement("tree", 1264, false, true),
            new ScatterElement("tree2", 7924, false, true),
            new ScatterElement("tree3", 5733, false, true),
            new ScatterElement("tree4", 5231, false, true),
            new ScatterElement("tree5", 6043, true, true),
            new ScatterElement("tree6", 7136, true, true),
            new ScatterElement("cactus", 7741, true, true),
            new ScatterElement("grass", 3648, true, false),
            new ScatterElement("rock", 7151, true, true, 0xff9e9d98),
            new ScatterElement("rock2", 6193, true, true, 0xff9e9d98)
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.terrain_generator_activity);

        glView = findViewById(R.id.GLView);
        glView.setAntialias(true);
        glView.setAntialiasSamples(2);
        renderer = glView.getRenderer();
        renderer.setClearColor(0xffffffff);

        Scene scene = renderer.getScene();
        scene.setFog(new Fog(0xffffff, 60000, 80000));

        SceneUtils.createLights(scene);

        glView.setOnTouchListener(this);
        renderer.setOnDrawFrameListener(this);
        renderer.setOnSurfaceChangedListener(this);

        glView.init();

        SceneThemeHelper sceneThemeHelper = new SceneThemeHelper(this);
        sceneThemeHelper.setCurrentSceneTheme("sky-1");
        sceneThemeHelper.requestUpdate();
    }

    /**
     * Touches are forwarded once the orbit controls exist, and returning true consumes every touch
     * even before that.
     */
    public boolean onTouch(View view, MotionEvent event) {
        if (orbitControls != null) {
            orbitControls.onTouchEvent(event);
        }
        return true;
    }

    @Override
    public void onSurfaceChanged(Viewport viewport) {
        // After the first surface only the projection is updated, so generated terrain and camera
        // placement survive size changes.
        if (initialized) {
            camera.setAspect(viewport.aspect());
            camera.updateProjectionMatrix();
        } else {
            camera = new PerspectiveCamera(45, viewport.aspect(), 16, 80000);
            // Copies SceneUtils.cameraPosition and scales it by 30 for this camera.
            camera.position.copy(SceneUtils.cameraPosition).multiply(30f);

            orbitControls = new OrbitControls(camera);
            orbitControls.setMinDistance(250);
            orbitControls.setMaxDistance(50000);
            orbitControls.update();

            terrainManager = new TerrainManager(this, renderer, new int[]{
                    0xECD07B,
                    0x7E9624,
                    0xA1A94A,
                    0xC89750,
                    0xFEEBC9,
                    0x25AEE4
            }, true);

            // Only sets the request flag and shows the preloader; generation happens in the next
            // onDrawFrame.
            generateTerrain();

            renderer.setCamera(camera);
            initialized = true;
        }
    }

    @Override
    public void onDrawFrame(Clock clock) {
        // Depends on onSurfaceChanged having run first, because orbitControls and terrainManager
        // are created there.
        orbitControls.update();

        if (requestGenerateTerrain) {
            terrainManager.mapGenerator.setInterpolator(cubicBezierInterpolator);
            terrainManager.generate();

            // Generating also sets the scatter flag, so the block below places meshes on the new
            // terrain in this same frame.
            requestScatterMeshes = true;
            requestGenerateTerrain = false;

            updateMapView();
        }

        if (requestScatterMeshes) {
            terrainManager.scatterMeshes(scatterElements);
            requestScatterMeshes = false;
        }

        // Closes the preloader shown by generateTerrain once pending work has run in this frame;
        // if no dialog is showing nothing happens.
        if (simplePreloaderDialog.isShowing()) {
            simplePreloaderDialog.closeOnUiThread();
        }

        terrainManager.update(clock.getDeltaTime());
    }

    private void generateTerrain() {
        // Skips both the dialog and the flag while a generation is already pending, so repeated
        // clicks queue only one.
        if (!requestGenerateTerrain) {
            simplePreloaderDialog.showOnUiThread();
            requestGenerateTerrain = true;
        }
    }

    /**
     * Reads the terrain geometry and builds the preview bitmap on a new single-thread executor,
     * then sets it on the UI thread. shutdown lets the queued task finish and then releases the
     * thread. Called after each generation and as the color popup's callback.
     */
    private void updateMapView() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            HeightfieldGeometry geometry = (HeightfieldGeometry) terrainManager.getTerrainMesh().getGeometry();
            Bitmap bitmap = terrainManager.getTerrainMaterial().generateBitmap(geometry, false);
            runOnUiThread(() -> ((ImageView) findViewById(R.id.ImageView)).setImageBitmap(bitmap));
        });
        executor.shutdown();
    }

    public void onBTBackClick(View view) {
        finish();
    }

    public void onBTGenerateClick(View view) {
        generateTerrain();
    }

    public void onBTColorOptionsClick(View view) {
        ColorOptionsPopup.show(terrainManager, view, this::updateMapView);
    }

    public void onBTScatterOptionsClick(View view) {
        // Does nothing while a generation or scatter request is pending.
        if (requestGenerateTerrain || requestScatterMeshes) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(this);
        View contentView = inflater.inflate(R.layout.terrain_generator_scatter_options, null);

        ListView listView = contentView.findViewById(R.id.ListView);
        listView.setAdapter(new ScatterElementAdapter(this, scatterElements));

        // One-element array so the click lambdas can reach the PopupWindow, which is only created
        // at the end of the method.
        PopupWindow[] windows = new PopupWindow[1];
        contentView.findViewById(R.id.BTGenerate).setOnClickListener(v -> {
            if (requestScatterMeshes) {
                return;
            }
            // Requests only a rescatter with the current element settings; the terrain is not
            // regenerated.
            requestScatterMeshes = true;
            windows[0].dismiss();
        });

        contentView.findViewById(R.id.BTClose).setOnClickListener(v -> windows[0].dismiss());

        windows[0] = AppUtils.showPopupWindow(view, contentView, 384, 290);
    }

    public void onBTDoneClick(View view) {
        int[] heightMap = terrainManager.getHeightMapAsIntArray();
        // Without a height map the activity stays open and sets no result.
        if (heightMap == null) {
            return;
        }
        // Reuses the launching intent as the result, so any extras it came with are returned along
        // with these.
        Intent intent = getIntent();
        intent.putExtra("heightMap", heightMap);
        intent.putExtra("colors", terrainManager.getColors());
        intent.putExtra("elementSize", terrainManager.getElementSize());
        intent.putExtra("maxHeight", terrainManager.getMaxHeight());
        intent.putExtra("showWater", terrainManager.getWaterMesh().isVisible());

        JSONArray scatterMeshes = terrainManager.getScatterMeshesAsJSONArray();
        // The scatterMeshes extra is left out when the manager returns null.
        if (scatterMeshes != null) {
            intent.putExtra("scatterMeshes", scatterMeshes.toString());
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    public void onBTSettings(View view) {
        if (requestGenerateTerrain || requestScatterMeshes) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(this);
        View contentView = inflater.inflate(R.layout.terrain_generator_settings, null);

        PopupWindow[] windows = new PopupWindow[1];

        CubicBezierView cubicBezierView = contentView.findViewById(R.id.CubicBezierView);
        cubicBezierView.setPoints(cubicBezierInterpolator.start.x, cubicBezierInterpolator.start.y,
                cubicBezierInterpolator.end.x, cubicBezierInterpolator.end.y);

        NumberPicker elementSizeNumberPicker = contentView.findViewById(R.id.ElementSizeNumberPicker);
        // The pickers show sizes in units of 512 and 12000: element size 1024 shows as 2, and on
        // apply 1.5 becomes (int)(1.5 * 512) = 768.
        elementSizeNumberPicker.setValue(terrainManager.getElementSize() / 512f);

        NumberPicker maxHeightNumberPicker = contentView.findViewById(R.id.MaxHeightNumberPicker);
        maxHeightNumberPicker.setValue(terrainManager.getMaxHeight() / 12000f);

        WaterMesh waterMesh = terrainManager.getWaterMesh();

        CheckBox showWaterCheckBox = contentView.findViewById(R.id.ShowWaterCheckBox);
        showWaterCheckBox.setChecked(waterMesh.isVisible());

        SeekBar roughnessSeekBar = contentView.findViewById(R.id.RoughnessSeekBar);
        float roughness = terrainManager.mapGenerator.getRoughness();
        // Inverse lerp scaled by 100 gives the seek bar position; Apply reverses it with lerp over
        // the same bounds.
        roughnessSeekBar.setValue(Mathf.inverseLerp(minRoughness, maxRoughness, roughness) * 100);

        SeekBar smoothnessSeekBar = contentView.findViewById(R.id.SmoothnessSeekBar);
        float smoothness = terrainManager.mapGenerator.getSmoothness();
        smoothnessSeekBar.setValue(Mathf.inverseLerp(minSmoothness, maxSmoothness, smoothness) * 100);

        SelectableButtonGroup selectableButtonGroup = contentView.findViewById(R.id.SelectableButtonGroup);
        selectableButtonGroup.selectViewWithTag(terrainManager.mapGenerator.getEasing().name());

        View generateButton = contentView.findViewById(R.id.BTApply);
        // Apply stores the settings but does not request generation, so curve, sizes, roughness,
        // smoothness and easing take effect on the next Generate; water visibility is set on the
        // mesh right away.
        generateButton.setOnClickListener(v -> {
            float[] points = cubicBezierView.getPoints();
            cubicBezierInterpolator.set(points[0], points[1], points[2], points[3]);

            terrainManager.setElementSize((int) (elementSizeNumberPicker.getValue() * 512));
            terrainManager.setMaxHeight((int) (maxHeightNumberPicker.getValue() * 12000));
            terrainManager.mapGenerator.setRoughness(Mathf.lerp(minRoughness, maxRoughness, roughnessSeekBar.getValue() / 100f));
            terrainManager.mapGenerator.setSmoothness(Mathf.lerp(minSmoothness, maxSmoothness, smoothnessSeekBar.getValue() / 100f));
            // The easing round-trips through button tags: selected by name() on open, parsed with
            // valueOf on apply, which throws if the selected tag is not an Easing name.
            terrainManager.mapGenerator.setEasing(Easing.valueOf(selectableButtonGroup.getSelectedTag()));

            waterMesh.setVisible(showWaterCheckBox.isChecked());

            windows[0].dismiss();
        });

        contentView.findViewById(R.id.BTClose).setOnClickListener(v -> windows[0].dismiss());

        windows[0] = AppUtils.showPopupWindow(view, contentView, 410, 300);
    }
}
