/*
 * Runs the main 3D brick-editor screen. It builds an OpenGL scene with lights, fog, a camera and
 * orbit controls, and registers named editing tools. It routes each touch to one of four places: a
 * building placement session, the vehicle creator, character control, or the active tool together
 * with the orbit controls. Drawing happens on demand: render() asks for a frame, and onDrawFrame
 * then steps the controls, tool, character, terrain and building. The camera and orbit controls
 * exist only after the first onSurfaceChanged, which is why many methods check the initialized
 * flag first. Purchase results fill billingProvider, which decides whether ads are shown and which
 * premium flags are passed to other screens.
 */
package com.pelmerio.drawbricks;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.android.billingclient.api.Purchase;
import com.pelmerio.bricks3dengine.camera.PerspectiveCamera;
import com.pelmerio.bricks3dengine.controls.OrbitControls;
import com.pelmerio.bricks3dengine.core.AppUtils;
import com.pelmerio.bricks3dengine.core.ArrayAssoc;
import com.pelmerio.bricks3dengine.core.AsyncLoader;
import com.pelmerio.bricks3dengine.core.Clock;
import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.core.Raycaster;
import com.pelmerio.bricks3dengine.core.Viewport;
import com.pelmerio.bricks3dengine.objects.InstancedMesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.postprocessing.OutlinePass;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.renderer.GLTextures;
import com.pelmerio.bricks3dengine.scene.ColorBackground;
import com.pelmerio.bricks3dengine.scene.Fog;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.bricks3dengine.widget.TouchEvent;
import com.pelmerio.bricks3dengine.widget.colorpicker.ColorPicker;
import com.pelmerio.drawbricks.app.DecalUtils;
import com.pelmerio.drawbricks.app.HistoryManager;
import com.pelmerio.drawbricks.app.InterstitialAdManager;
import com.pelmerio.drawbricks.app.PreloaderDialog;
import com.pelmerio.drawbricks.app.SceneThemeHelper;
import com.pelmerio.drawbricks.app.SceneUtils;
import com.pelmerio.drawbricks.app.SimpleCollisionDetector;
import com.pelmerio.drawbricks.app.VisualGrid;
import com.pelmerio.drawbricks.billing.BillingManager;
import com.pelmerio.drawbricks.billing.BillingProvider;
import com.pelmerio.drawbricks.building.Building;
import com.pelmerio.drawbricks.building.BuildingManager;
import com.pelmerio.drawbricks.charactercontrol.CharacterControl;
import com.pelmerio.drawbricks.charactercontrol.ControllableCharacter;
import com.pelmerio.drawbricks.contentdialog.MainMenu;
import com.pelmerio.drawbricks.contentdialog.PauseMenu;
import com.pelmerio.drawbricks.contentdialog.PieceMenu;
import com.pelmerio.drawbricks.file.FileManager;
import com.pelmerio.drawbricks.myg.R;
import com.pelmerio.drawbricks.piece.ConfigurablePiece;
import com.pelmerio.drawbricks.piece.Piece;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.terrain.TerrainManager;
import com.pelmerio.drawbricks.tool.BoneSelectTool;
import com.pelmerio.drawbricks.tool.CharacterControlTool;
import com.pelmerio.drawbricks.tool.CloneTool;
import com.pelmerio.drawbricks.tool.Cursor3DTool;
import com.pelmerio.drawbricks.tool.EraserTool;
import com.pelmerio.drawbricks.tool.EyedropperTool;
import com.pelmerio.drawbricks.tool.FaceSelectTool;
import com.pelmerio.drawbricks.tool.MergeTool;
import com.pelmerio.drawbricks.tool.MoveTool;
import com.pelmerio.drawbricks.tool.PaintBucketTool;
import com.pelmerio.drawbricks.tool.PencilTool;
import com.pelmerio.drawbricks.tool.RotateTool;
import com.pelmerio.drawbricks.tool.ScaleTool;
import com.pelmerio.drawbricks.tool.SettingsTool;
import com.pelmerio.drawbricks.tool.StickerTool;
import com.pelmerio.drawbricks.tool.TerrainSculptTool;
import com.pelmerio.drawbricks.tool.Tool;
import com.pelmerio.drawbricks.tool.TransformControlsTool;
import com.pelmerio.drawbricks.vehiclecontrol.ControllableVehicle;
import com.pelmerio.drawbricks.vehiclecreator.VehicleCreatorManager;
import com.pelmerio.drawbricks.widget.ColorButton;
import com.pelmerio.drawbricks.widget.CrossfadeView;
import com.google.android.gms.ads.MobileAds;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Activity that holds the editor state (scene, tools, objects, modes) that tools and managers read
 * and change through its getters, and that receives touch, GL surface, frame and billing
 * callbacks.
 */
public class MainActivity extends BaseActivity implements
        View.OnTouchListener,
        BillingManager.BillingUpdatesListener,
        GLRenderer.OnSurfaceChangedListener,
        GLRenderer.OnDrawFrameListener {

    public static final boolean DEBUG_MODE = false;
    /**
     * Both constants below are fixed by the expressions themselves: DEVELOPMENT_MODE is false
     * whatever DEBUG_MODE is, and AUTO_OPEN_FILENAME is null on both branches.
     */
    public static final boolean DEVELOPMENT_MODE = DEBUG_MODE && false;
    public static final String AUTO_OPEN_FILENAME = DEBUG_MODE ? null : null;
    /**
     * onRequestPermissionsResult compares against this code to recognise the storage permission
     * request made in requestAppPermissions.
     */
    public static final int PERMISSION_WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 1;

    /**
     * Intent actions that BuildingsActivity returns, matched in onBTBuildingsClick; ACTION_NONE
     * matches no case there, so only the cached data is kept.
     */
    public static final String ACTION_NONE = "NONE";
    public static final String ACTION_START_BUILDING = "START_BUILDING";
    public static final String ACTION_DOWNLOAD_BUILDING = "DOWNLOAD_BUILDING";
    public static final String ACTION_TEST_VEHICLE = "TEST_VEHICLE";

    public final PreloaderDialog preloaderDialog = new PreloaderDialog(this);
    /**
     * Tools keyed by name; each key must equal a toolbar button tag without its "tool_" prefix,
     * because onBTToolClick looks tools up that way.
     */
    public final ArrayAssoc<Tool> tools = new ArrayAssoc();
    public final ArrayList<ControllableVehicle> controllableVehicles = new ArrayList<>();
    /**
     * Raycast targets for tap selection and the list that clear() walks to remove pieces; it can
     * also hold entries that are not pieces, which clear() leaves in place.
     */
    public final List<Object3D> objects = Collections.synchronizedList(new ArrayList<>());
    public final Raycaster raycaster = new Raycaster();
    public final BillingProvider billingProvider = new BillingProvider();
    public final TouchEvent touchEvent = new TouchEvent();
    public final SimpleCollisionDetector simpleCollisionDetector = new SimpleCollisionDetector(this);
    public final HistoryManager historyManager = new HistoryManager(this);
    public final FileManager fileManager = new FileManager(this);

    /**
     * Becomes true once, in the first onSurfaceChanged, after camera and orbitControls are
     * created; button handlers and highlight methods return early while it is false.
     */
    private boolean initialized = false;
    /**
     * While true, onTouch sends events to characterControl and render() requests no frames.
     */
    private boolean characterControlMode = false;

    private Scene scene;
    private PerspectiveCamera camera;
    private OrbitControls orbitControls;
    private ColorPicker colorPicker;
    private MainMenu mainMenu;
    private PauseMenu pauseMenu;
    private PieceHelper pieceHelper;
    private SharedPreferences preferences;
    private VisualGrid visualGrid;
    private Tool activeTool;
    private TerrainManager terrainManager;
    private BuildingManager buildingManager;
    private VehicleCreatorManager vehicleCreatorManager;
    private PieceMenu pieceMenu;
    private InterstitialAdManager interstitialAdManager;
    private CrossfadeView crossfadeView;
    private CharacterControl characterControl;
    private ControllableCharacter controllableCharacter;
    private Piece currentPiece;
    private OutlinePass outlinePass;
    /**
     * Starts at 1 and clear() resets it to 1.
     */
    private int nextBuildingID = 1;
    /**
     * Bundle that BuildingsActivity returns and that is passed back to it on the next launch, so
     * that screen can reuse its earlier state.
     */
    private Bundle buildingsActivityCachedData;
    private BillingManager billingManager;
    private SceneThemeHelper sceneThemeHelper;

    /**
     * Set when loading ends; onDrawFrame clears it and closes the preloader only after the next
     * frame is drawn, so the dialog stays up until the loaded content is on screen.
     */
    private boolean requestClosePreloaderDialog = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        MobileAds.initialize(this, initializationStatus -> {
        });
        // These launcher names must match the ones unregistered in onDestroy and the key
        // "SELECT_BUILDING" used in onBTBuildingsClick.
        AppUtils.registerActivityResultLaunchers(this, "OPEN_FILE", "APPEND_FILE", "GENERATE_TERRAIN", "SELECT_BUILDING", "SELECT_PHOTO", "LOGIN");

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        crossfadeView = findViewById(R.id.crossfade_view);
        visualGrid = new VisualGrid(this);

        tools.put("character_control", new CharacterControlTool(this));
        tools.put("terrain_sculpt", new TerrainSculptTool(this));
        tools.put("cursor_3d", new Cursor3DTool(this));
        tools.put("pencil", new PencilTool(this));
        tools.put("eraser", new EraserTool(this));
        tools.put("paint_bucket", new PaintBucketTool(this));
        tools.put("eyedropper", new EyedropperTool(this));
        tools.put("move", new MoveTool(this));
        tools.put("rotate", new RotateTool(this));
        tools.put("scale", new ScaleTool(this));
        tools.put("sticker", new StickerTool(this));
        tools.put("settings", new SettingsTool(this));
        tools.put("clone", new CloneTool(this));
        tools.put("face_select", new FaceSelectTool(this));
        tools.put("merge", new MergeTool(this));
        tools.put("bone_select", new BoneSelectTool(this));

        colorPicker = new ColorPicker(this);
        // Switches straight to the eyedropper without going through onBTToolClick, so the toolbar
        // selection and the tools' onChange hooks are left as they are; setEnableRotate(true) also
        // turns panning off.
        colorPicker.setOnCopyColorListener(() -> {
            setEnableRotate(true);
            EyedropperTool tool = (EyedropperTool) tools.get("eyedropper");
            tool.init();
            activeTool = tool;
        });
        // Picking a color while erasing first falls back to the pencil, so the color is applied to
        // a drawing tool rather than to the eraser.
        colorPicker.setOnConfirmListener(color -> {
            if (activeTool instanceof EraserTool) {
                setDefaultToolSelected();
            }
            if (activeTool != null) {
                activeTool.onPickColor(color);
            }
            updateCurrentPiece(false);
        });

        billingManager = new BillingManager(this, this);
        pieceMenu = new PieceMenu(this);
        pieceHelper = new PieceHelper(this);

        // The outline pass is created once and added to the post-processing chain only while
        // something is highlighted.
        outlinePass = new OutlinePass(false);
        outlinePass.setLineWidth(6);

        // Tools, colorPicker, pieceMenu and pieceHelper must already exist: the default tool is
        // looked up in tools, and updateCurrentPiece reads the picker's color and the piece image.
        setDefaultToolSelected();
        setDefaultPieceSelected();

        glView = findViewById(R.id.glView);
        glView.setAntialias(true);
        glView.setAntialiasSamples(2);
        // Rendering on demand: frames are drawn only when render() calls requestRender.
        glView.setRenderContinuously(false);

        renderer = glView.getRenderer();
        // setWorldSize later resets frustums 1 and 2 to these same two distances, 60000 and 20000.
        renderer.addCullDistance(60000);
        renderer.addCullDistance(20000);

        scene = renderer.getScene();
        SceneUtils.createLights(scene);
        scene.setBackground(new ColorBackground(0xD3D3D3));
        // The fog ends at 80000, the same value as the camera's far plane set in onSurfaceChanged.
        scene.setFog(new Fog(0xFFFFFF, 60000, 80000));

        pieceHelper.setScene(scene);

        glView.setOnTouchListener(this);
        renderer.setOnDrawFrameListener(this);
        renderer.setOnSurfaceChangedListener(this);
        // The listeners are attached before init, so the first surface change already reaches
        // onSurfaceChanged.
        glView.init();

        sceneThemeHelper = new SceneThemeHelper(this);
        sceneThemeHelper.setCurrentSceneTheme(preferences.getString("scene_theme", "color-1"));
        sceneThemeHelper.requestUpdate();

        // The launch counter stops growing once it passes 100: a stored 99 becomes 100 and shows
        // the prompt, while a stored 100 becomes 101 and then stays 101.
        int appUsedCount = preferences.getInt("app_used_count", 0);
        if (appUsedCount <= 100) {
            preferences.edit().putInt("app_used_count", ++appUsedCount).apply();
        }
        // The rating dialog appears only on the 10th, 50th and 100th launch, and only when no
        // permission request was made during this launch.
        if (!requestAppPermissions() && (appUsedCount == 10 || appUsedCount == 50 || appUsedCount == 100)) {
            ContentDialog.show(this, ContentDialog.Type.APP_RATING, R.string.msg_ask_to_rate_the_app);
        }
    }

    /**
     * Returns true only when a permission request was actually issued. On API levels below
     * Lollipop it never asks and returns false.
     */
    private boolean requestAppPermissions() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }
        if (!hasWriteExternalStoragePermission() || !hasReadExternalStoragePermission()) {
            // Both permissions are asked for in one request, with write first, so write is index 0
            // in the result arrays.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_WRITE_EXTERNAL_STORAGE_REQUEST_CODE);
            return true;
        }
        return false;
    }

    private boolean hasWriteExternalStoragePermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasReadExternalStoragePermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The menus are created only once; later onStart calls keep the existing instances.
        if (pauseMenu == null) pauseMenu = new PauseMenu(this);
        if (mainMenu == null) mainMenu = new MainMenu(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (characterControl != null) {
            characterControl.resume(true);
        }
        if (billingManager != null) {
            // Purchases are queried again on every resume; the results arrive in
            // onPurchasesUpdated.
            billingManager.queryPurchases();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (characterControl != null) {
            characterControl.pause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        preloaderDialog.close();
    }

    @Override
    protected void onDestroy() {
        if (billingManager != null) {
            billingManager.onDestroy();
        }
        AppUtils.unregisterActivityResultLaunchers(this, "OPEN_FILE", "APPEND_FILE", "GENERATE_TERRAIN", "SELECT_BUILDING", "SELECT_PHOTO", "LOGIN");
        super.onDestroy();
    }

    @Override
    public void onSurfaceChanged(Viewport viewport) {
        // The first call builds the camera, controls and textures. Later calls only refresh the
        // aspect ratio and redraw.
        if (initialized) {
            if (characterControl != null) {
                characterControl.onSurfaceChanged(viewport);
            }
            camera.setAspect(viewport.aspect());
            camera.updateProjectionMatrix();
            render();
        } else {
            // 45° field of view, with near and far planes at 16 and 80000.
            camera = new PerspectiveCamera(45, viewport.aspect(), 16, 80000);
            camera.position.copy(SceneUtils.cameraPosition);

            orbitControls = new OrbitControls(camera);
            // Limits how close and how far the orbit camera can be from its target.
            orbitControls.setMinDistance(250);
            orbitControls.setMaxDistance(10000);

            // The textures are uploaded at the first surface callback, the first point where the
            // renderer reports a drawable surface.
            GLTextures.uploadTexture(pieceHelper.bricksTexture, 0);
            GLTextures.uploadTexture(pieceHelper.tilemapTexture, 0);

            renderer.setCamera(camera);
            // Set only after the camera and orbit controls exist, because the button and touch
            // handlers rely on them.
            initialized = true;
            visualGrid.addToScene();

            // The launch intent can ask to open a file ("filename") or download a building
            // ("building_url"). It is checked only during this first setup, and the work is posted
            // to the UI thread.
            final Intent intent = this.getIntent();
            if (intent.hasExtra("filename")) {
                runOnUiThread(() -> fileManager.openAsync(intent.getStringExtra("filename"), opened -> {
                    requestClosePreloaderDialog = true;
                    render();
                }));
            } else if (intent.hasExtra("building_url")) {
                runOnUiThread(() -> fileManager.download(intent.getStringExtra("building_url")));
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only index 0 is checked, which is the write permission given the order of the request
        // array.
        if (requestCode == PERMISSION_WRITE_EXTERNAL_STORAGE_REQUEST_CODE && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                AppUtils.showToast(this, R.string.msg_permission_denied_write_external_storage);
            }
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Touches go to the editor only after initialization and outside character mode. Otherwise
        // they go to characterControl, if one exists.
        if (orbitControls != null && !characterControlMode) {
            // An active building session takes every touch, and tools and orbit controls see none
            // of them.
            if (buildingManager != null) {
                buildingManager.onTouchEvent(event);
                render();
                return true;
            } else {
                if (vehicleCreatorManager != null) {
                    vehicleCreatorManager.onTouchEvent(event);
                }
                // Tools can turn off orbiting (for example while dragging) through
                // isEnableOrbitControls; with no active tool the camera always orbits.
                if (activeTool == null || activeTool.isEnableOrbitControls()) {
                    orbitControls.onTouchEvent(event);
                }
                if (activeTool != null) {
                    activeTool.onTouchEvent(event);

                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            touchEvent.update(event);
                            // Each gesture starts with orbiting allowed and selection not
                            // cancelled; the tool's own onTouchEvent and onActionDown may then
                            // change either flag.
                            activeTool.setEnableOrbitControls(true);
                            activeTool.setCancelActionSelection(false);
                            if (activeTool instanceof TransformControlsTool ||
                                    activeTool instanceof TerrainSculptTool ||
                                    activeTool instanceof CloneTool) {
                                raycaster.setFromMotionEventAndCamera(event, camera);
                                activeTool.onActionDown(raycaster);
                            }
                            break;
                        case MotionEvent.ACTION_MOVE:
                            touchEvent.update(event);
                            // Only move and terrain-sculpt tools get drag updates, and only after
                            // the gesture has stopped counting as a tap.
                            if ((activeTool instanceof MoveTool || activeTool instanceof TerrainSculptTool) && !touchEvent.isTap()) {
                                raycaster.setFromMotionEventAndCamera(event, camera);
                                activeTool.onActionMove(raycaster);
                            }
                            break;
                        // Lifting a second finger is handled like the end of a gesture, so
                        // onActionUp can run more than once in a multi-touch gesture.
                        case MotionEvent.ACTION_POINTER_UP:
                        case MotionEvent.ACTION_UP:
                            activeTool.setEnableOrbitControls(true);
                            touchEvent.update(event);
                            raycaster.setFromMotionEventAndCamera(event, camera);
                            activeTool.onActionUp(raycaster);
                            // A tap selects the nearest raycast hit among objects, unless the tool
                            // cancelled selection during the gesture; hits farther than 10000
                            // units, the orbit maximum distance, are ignored.
                            if (!activeTool.isCancelActionSelection() && touchEvent.isTap()) {
                                RaycastHit hit = raycaster.intersectObjects(objects);
                                if (hit.hasHit && hit.distance <= 10000) {
                                    activeTool.onActionSelection(hit);
                                }
                            }
                            break;
                    }
                }
                render();
                return true;
            }
        } else {
            if (characterControl != null) {
                characterControl.onTouchEvent(event);
            }
        }
        // Every touch is consumed, whichever branch handled it.
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back is handled by the first match in this order: building session, cancelling the
        // eyedropper, vehicle creator (if it returns true), the pause menu; the default back
        // behaviour runs only when pauseMenu is null.
        if (buildingManager != null) {
            buildingManager.onBackPressed();
        } else if (activeTool instanceof EyedropperTool) {
            ((EyedropperTool) activeTool).cancel();
        } else if (vehicleCreatorManager != null && vehicleCreatorManager.onBackPressed()) {
            // handled by the vehicle creator
        } else if (pauseMenu != null) {
            pauseMenu.show();
        } else {
            super.onBackPressed();
        }
    }

    public SceneThemeHelper getSceneThemeHelper() {
        return sceneThemeHelper;
    }

    public void render() {
        // No frame is requested while all buildings are being saved, while rendering runs
        // continuously, or in character mode.
        if (!fileManager.isSavingAllBuildings() && !glView.isRenderContinuously() && !characterControlMode) {
            glView.requestRender();
        }
    }

    public synchronized void clear() {
        clear(true);
    }

    /**
     * With saveHistory false it only removes content: history, current file, grid, camera and
     * redraw are left unchanged.
     */
    public synchronized void clear(boolean saveHistory) {
        nextBuildingID = 1;
        if (saveHistory) {
            historyManager.clear();
        }
        controllableVehicles.clear();
        // Every tool is told about the clear, so it can drop state that refers to removed objects.
        for (int i = 0; i < tools.size(); i++) {
            tools.valueAt(i).onClear();
        }
        if (hasTerrain()) {
            terrainManager.destroy();
            terrainManager = null;
        }
        // Iterates backwards so that remove(i) does not shift entries that have not been visited
        // yet; entries that are not pieces stay in the list.
        for (int i = objects.size() - 1; i >= 0; i--) {
            Object3D object = objects.get(i);
            if (PieceHelper.isPiece(object)) {
                PieceView pieceView = (PieceView) object.getTag();
                DecalUtils.removeFrom(pieceView);
                // Pieces drawn through an instanced mesh are not separate scene children; their
                // shared meshes are emptied afterwards by clearInstancedMeshes.
                if (!pieceView.useInstancedMesh) {
                    scene.removeChild(pieceView.viewMesh);
                }
                objects.remove(i);
                // Piece destroy hooks are skipped while the vehicle creator is testing a vehicle.
                if (!isVehicleCreatorMode() || !vehicleCreatorManager.isTestingVehicle()) {
                    pieceView.piece.onDestroy(pieceView);
                }
            }
        }
        pieceHelper.clearInstancedMeshes();
        if (saveHistory) {
            fileManager.setCurrentFile(null);
            visualGrid.expand();
            if (orbitControls != null) {
                orbitControls.reset();
            }
            render();
        }
    }

    /**
     * Linear search on uniqueId; returns null when no vehicle matches, including when id is null.
     */
    public ControllableVehicle getControllableVehicleById(String id) {
        for (ControllableVehicle controllableVehicle : controllableVehicles) {
            if (controllableVehicle.uniqueId.equals(id)) {
                return controllableVehicle;
            }
        }
        return null;
    }

    /**
     * Selects the pencil by running the same handler as a button press, so the toolbar must
     * contain a view tagged "tool_pencil".
     */
    public void setDefaultToolSelected() {
        LinearLayout toolbarLayout = findViewById(R.id.toolbar_layout);
        View toolView = toolbarLayout.findViewWithTag("tool_pencil");
        onBTToolClick(toolView);
    }

    public void setDefaultPieceSelected() {
        currentPiece = pieceHelper.getPieceByName("brick-2x2x2");
        pieceMenu.reset();
        updateCurrentPiece(false);
    }

    /**
     * Every button handler calls tryCallFull before any of its guards, so it runs even when the
     * click is then ignored.
     */
    public void onBTMenuClick(View view) {
        tryCallFull();
        if (!initialized || characterControlMode) return;
        if (isVehicleCreatorMode()) {
            vehicleCreatorManager.getMenu().show();
        } else {
            mainMenu.show();
        }
    }

    public void onBTBuildingsClick(View view) {
        tryCallFull();
        if (!initialized || characterControlMode) return;
        // Any tool other than the 3D cursor is reset to the pencil before the building list opens.
        if (!(activeTool instanceof Cursor3DTool)) {
            setDefaultToolSelected();
        }
        Intent intent = new Intent(this, BuildingsActivity.class);
        intent.putExtra("no_ads_purchased", billingProvider.isNoAdsPurchased());
        intent.putExtra("premium_pack_purchased", billingProvider.isPremiumPackPurchased());
        intent.putExtra("cached_data", buildingsActivityCachedData);
        // The callback returns false when there is no data, or when a building is requested while
        // a building session is already active; in every other case it returns true.
        AppUtils.startActivityForResult(this, "SELECT_BUILDING", intent, data -> {
            if (data == null) return false;
            buildingsActivityCachedData = data.getBundleExtra("cached_data");
            switch (data.getAction()) {
                case ACTION_START_BUILDING:
                    if (buildingManager != null) return false;
                    // A missing "id" extra defaults to 0.
                    Building building = new Building(data.getIntExtra("id", 0), data.getStringExtra("category"));
                    buildingManager = new BuildingManager(this, building);
                    AsyncLoader.load(buildingManager);
                    break;
                case ACTION_DOWNLOAD_BUILDING:
                    String url = data.getStringExtra("building_url");
                    fileManager.download(url);
                    break;
                case ACTION_TEST_VEHICLE:
                    preloaderDialog.show();
                    VehicleCreatorManager vehicleCreatorManager = new VehicleCreatorManager(this);
                    vehicleCreatorManager.setFilename(data.getStringExtra("filename"));
                    vehicleCreatorManager.setStageId(data.getStringExtra("stage_id"));
                    // Marked as a temporary test, so leaving it through
                    // setVehicleCreatorManager(null) opens the building list again.
                    vehicleCreatorManager.setTemporaryTest(true);
                    setVehicleCreatorManager(vehicleCreatorManager);
                    break;
            }
            return true;
        });
    }

    public void onBTTestVehicleClick(View view) {
        tryCallFull();
        if (!initialized || vehicleCreatorManager == null) return;
        vehicleCreatorManager.showStageSelectDialog();
    }

    public void onBTBuoyancyClick(View view) {
        tryCallFull();
        if (vehicleCreatorManager == null) return;
        vehicleCreatorManager.showBuoyancyPopupWindow(view);
    }

    /**
     * Walks the whole view tree and deselects only leaf views whose tag starts with "tool_"; other
     * views are left alone.
     */
    private void deselectAllTools(ViewGroup parent) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View view = parent.getChildAt(i);
            if (view instanceof ViewGroup) {
                deselectAllTools((ViewGroup) view);
            } else {
                Object tag = view.getTag();
                if (tag != null && tag.toString().startsWith("tool_")) {
                    view.setSelected(false);
                }
            }
        }
    }

    public void onBTToolClick(View view) {
        tryCallFull();
        LinearLayout toolbarLayout = findViewById(R.id.toolbar_layout);
        deselectAllTools(toolbarLayout);
        view.setSelected(true);

        // Removes the prefix to get the tools key, e.g. "tool_pencil" becomes "pencil"; the result
        // must be a registered key.
        String tag = view.getTag().toString().replace("tool_", "");
        Tool previousTool = activeTool;
        activeTool = tools.get(tag);
        activeTool.setupToolOptions(tag);

        // Every tool, including the old and the new one, is told about the switch, with
        // previousTool null on the very first selection.
        for (int i = 0; i < tools.size(); i++) {
            tools.valueAt(i).onChange(previousTool, activeTool);
        }
    }

    public void onBTZoomInClick(View view) {
        tryCallFull();
        if (!initialized || characterControlMode) return;
        orbitControls.zoomIn();
        render();
    }

    public void onBTZoomOutClick(View view) {
        tryCallFull();
        if (!initialized || characterControlMode) return;
        orbitControls.zoomOut();
        render();
    }

    /**
     * Toggles between pan and rotate: a selected (pan) button switches to rotate and becomes
     * deselected, and an unselected one switches to pan and becomes selected.
     */
    public void onBTEnablePanClick(View view) {
        tryCallFull();
        setEnableRotate(view.isSelected());
        if (orbitControls == null) return;
        view.setSelected(orbitControls.isEnablePan());
    }

    public void onBTPieceMenuClick(View view) {
        tryCallFull();
        if (!initialized || characterControlMode) return;
        pieceMenu.show();
    }

    public void onBTShowColorPickerClick(View view) {
        tryCallFull();
        if (!initialized || characterControlMode) return;
        colorPicker.show();
    }

    /**
     * Pan and rotate are kept mutually exclusive, and the pan button mirrors the pan state.
     */
    public void setEnableRotate(boolean enable) {
        if (orbitControls == null) return;
        orbitControls.setEnablePan(!enable);
        orbitControls.setEnableRotate(enable);
        View btEnablePan = findViewById(R.id.bt_enable_pan);
        if (btEnablePan != null) {
            btEnablePan.setSelected(orbitControls.isEnablePan());
        }
    }

    public boolean isCharacterControlMode() {
        return characterControlMode;
    }

    public void setCharacterControlMode(boolean characterControlMode) {
        if (characterControlMode) {
            // Entering is ignored if already active. Otherwise the flag is set at once, while
            // CharacterControl is loaded only after the crossfade animation finishes.
            if (this.characterControlMode) return;
            mainMenu.hide();
            characterControl = new CharacterControl(this);
            crossfadeView.animateIn(() -> AsyncLoader.load(characterControl));
            this.characterControlMode = true;
        } else {
            findViewById(R.id.top_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.bottom_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.joystick_layout).setVisibility(View.GONE);
            visualGrid.expand();
            renderer.setCamera(camera);
            orbitControls.reset();
            // Leaving requires controllableCharacter to have been set through
            // setControllableCharacter during character mode.
            controllableCharacter.mesh.setVisible(true);
            controllableCharacter = null;
            characterControl = null;
            this.characterControlMode = false;

            // After a vehicle test, a normal session only closes the preloader. A temporary test
            // drops the vehicle creator entirely, which reopens the building list.
            if (isVehicleCreatorMode()) {
                boolean isTemporaryTest = vehicleCreatorManager.isTemporaryTest();
                vehicleCreatorManager.onExitVehicleTestMode();
                if (!isTemporaryTest) {
                    requestClosePreloaderDialog = true;
                } else {
                    setVehicleCreatorManager(null);
                }
            }

            if (activeTool instanceof CharacterControlTool) {
                ((CharacterControlTool) activeTool).createTargetButtons();
            }

            render();
        }
    }

    /**
     * Passing null destroys the current manager, so a manager must be set at that point. For a
     * temporary test, the building list is then opened again.
     */
    public void setVehicleCreatorManager(VehicleCreatorManager vehicleCreatorManager) {
        if (vehicleCreatorManager != null) {
            this.vehicleCreatorManager = vehicleCreatorManager;
            vehicleCreatorManager.init();
        } else {
            boolean isTemporaryTest = this.vehicleCreatorManager.isTemporaryTest();
            this.vehicleCreatorManager.destroy();
            this.vehicleCreatorManager = null;
            render();
            if (isTemporaryTest) {
                onBTBuildingsClick(null);
            }
        }
    }

    public VehicleCreatorManager getVehicleCreatorManager() {
        return vehicleCreatorManager;
    }

    public CrossfadeView getCrossfadeView() {
        return crossfadeView;
    }

    public ControllableCharacter getControllableCharacter() {
        return controllableCharacter;
    }

    public CharacterControl getCharacterControl() {
        return characterControl;
    }

    public void setControllableCharacter(ControllableCharacter controllableCharacter) {
        this.controllableCharacter = controllableCharacter;
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    public int getNextBuildingID() {
        return nextBuildingID;
    }

    public void setNextBuildingID(int value) {
        nextBuildingID = value;
    }

    public void setBuildingManager(BuildingManager value) {
        buildingManager = value;
    }

    public boolean hasObjects() {
        // More than one entry in objects, or a terrain, counts as content; a single entry does
        // not.
        return terrainManager != null || objects.size() > 1;
    }

    public void setTerrainManager(TerrainManager value) {
        terrainManager = value;
    }

    public TerrainManager getTerrainManager() {
        return terrainManager;
    }

    public BillingManager getBillingManager() {
        return billingManager;
    }

    public PauseMenu getPauseMenu() {
        return pauseMenu;
    }

    public PerspectiveCamera getCamera() {
        return camera;
    }

    public Scene getScene() {
        return scene;
    }

    public OrbitControls getOrbitControls() {
        return orbitControls;
    }

    public ColorPicker getColorPicker() {
        return colorPicker;
    }

    public PieceHelper getPieceHelper() {
        return pieceHelper;
    }

    public void setCurrentPiece(Piece value) {
        currentPiece = value;
    }

    public Piece getCurrentPiece() {
        return currentPiece;
    }

    public void setVisualGrid(VisualGrid value) {
        visualGrid = value;
    }

    public VisualGrid getVisualGrid() {
        return visualGrid;
    }

    public Tool getActiveTool() {
        return activeTool;
    }

    public synchronized void setActiveTool(Tool value) {
        activeTool = value;
    }

    public PieceMenu getPieceMenu() {
        return pieceMenu;
    }

    public boolean hasTerrain() {
        // A terrain manager that has been destroyed but not yet nulled counts as no terrain.
        return terrainManager != null && !terrainManager.isDestroyed();
    }

    public boolean isVehicleCreatorMode() {
        return vehicleCreatorManager != null;
    }

    public synchronized void setRequestClosePreloaderDialog(boolean request) {
        requestClosePreloaderDialog = request;
    }

    public int getPieceCount() {
        int count = 0;
        for (Object3D object : objects) {
            if (PieceHelper.isPiece(object)) count++;
        }
        return count;
    }

    public void updateCurrentPiece(boolean showContentDialog) {
        ImageView pieceImageView = findViewById(R.id.piece_view);
        // Refreshes the piece preview and the color button's color.
        pieceImageView.setImageBitmap(currentPiece.getImage());

        ColorButton colorButton = findViewById(R.id.bt_show_color_picker);
        colorButton.setInnerColor(colorPicker.getCurrentColor());

        if (showContentDialog && currentPiece instanceof ConfigurablePiece) {
            ConfigurablePiece configurablePiece = (ConfigurablePiece) currentPiece;

            // A configurable piece that uses the settings tool but shows no dialog on selection
            // goes back to its default configuration.
            if (configurablePiece.isUseSettingsTool() &&
                    !configurablePiece.isShowContentDialogOnPieceSelection()) {
                configurablePiece.reset();
            }

            if (configurablePiece.isShowContentDialogOnPieceSelection()) {
                ContentDialog contentDialog = configurablePiece.createContentDialog(this, null, null);
                contentDialog.show();
            }
        }
    }

    /**
     * A secondary color of 0 means none: e.g. primary P with secondary 0 gives {P}, otherwise {P,
     * S}.
     */
    public int[] getColors() {
        int primaryColor = colorPicker.getPrimaryColor();
        int secondaryColor = colorPicker.getSecondaryColor();
        if (secondaryColor != 0) {
            return new int[]{primaryColor, secondaryColor};
        } else {
            return new int[]{primaryColor};
        }
    }

    public void loadInterstitialAdManager() {
        // Created lazily once; whether ads are enabled is decided from the no-ads flag at creation
        // time.
        if (interstitialAdManager == null) {
            interstitialAdManager = new InterstitialAdManager(this);
            interstitialAdManager.setEnabled(!billingProvider.isNoAdsPurchased());
            interstitialAdManager.load();
        }
    }

    public InterstitialAdManager getInterstitialAdManager() {
        loadInterstitialAdManager();
        return interstitialAdManager;
    }

    /**
     * Fog and both cull distances first go back to their defaults. Smaller values are applied only
     * when the size is positive, below 60000 and different from the current grid size. Example:
     * 20000 gives fog 20000–27000, frustum 1 at 20000 and frustum 2 at 5000.
     */
    public void setWorldSize(int size) {
        Fog fog = scene.getFog();
        fog.setStart(60000);
        fog.setEnd(80000);

        renderer.getFrustumAt(1).setCullDistance(60000);
        renderer.getFrustumAt(2).setCullDistance(20000);

        // When size equals the current grid size, only the defaults above remain applied.
        if (size > 0) {
            if (visualGrid.getSize() != size) {
                visualGrid.setSize(size);
                visualGrid.update();

                if (size < 60000) {
                    fog.setStart(size);
                    fog.setEnd(size * 1.35f);

                    renderer.getFrustumAt(1).setCullDistance(size);
                    renderer.getFrustumAt(2).setCullDistance((int) (size * 0.25f));
                }
            }
        } else {
            // A non-positive size picks the grid size from whether terrain exists: 116608 with
            // terrain, 512 without.
            visualGrid.setSize(hasTerrain() ? 116608 : 512);
            visualGrid.update();
        }
    }

    /**
     * Synchronized on the activity, the same lock used by clear, setActiveTool and the highlight
     * methods, so those do not run during a frame update.
     */
    @Override
    public synchronized void onDrawFrame(Clock clock) {
        final float delta = clock.getDeltaTime();

        orbitControls.update();

        // Tools draw their per-frame extras only in on-demand mode.
        if (!glView.isRenderContinuously() && activeTool != null) {
            activeTool.onRender();
        }

        if (characterControlMode && characterControl != null) {
            // The scene theme animates only while character control is not paused, but the
            // controller itself is updated every frame in this mode.
            if (!characterControl.isPaused()) {
                sceneThemeHelper.animate(delta);
            }
            characterControl.update(delta);
        }

        if (hasTerrain()) {
            terrainManager.update(delta);
        }

        if (buildingManager != null) {
            buildingManager.update(delta);
        }

        if (requestClosePreloaderDialog) {
            requestClosePreloaderDialog = false;
            // Closing is deferred to the end of the frame and then handed to the UI thread.
            renderer.runOnEndDrawFrame(preloaderDialog::closeOnUiThread);
        }
    }

    @Override
    public void onPurchaseCompleted() {
        pieceMenu.setNeedsUpdate(true);
        AppUtils.showToast(this, R.string.thank_you_for_your_purchase);
    }

    @Override
    public void onPurchasesUpdated(List<Purchase> purchases) {
        // The flags are rebuilt from the complete purchase list, so a product missing from the
        // list ends up marked not purchased.
        billingProvider.reset();
        for (Purchase purchase : purchases) {
            for (String productId : purchase.getProducts()) {
                // Only the "no_ads" and "premium_pack_1" product ids are recognised; for each, the
                // signed JSON and the signature are kept along with the flag.
                if (productId.equals("no_ads")) {
                    billingProvider.setNoAdsPurchased(true);
                    billingProvider.setNoAdsSignedData(purchase.getOriginalJson());
                    billingProvider.setNoAdsSignature(purchase.getSignature());
                } else if (productId.equals("premium_pack_1")) {
                    billingProvider.setPremiumPackPurchased(true);
                    billingProvider.setPremiumPackSignedData(purchase.getOriginalJson());
                    billingProvider.setPremiumPackSignature(purchase.getSignature());
                }
            }
        }
    }

    public synchronized void setObjectHighlight(Object3D object, int color) {
        setObjectHighlight(object, color, true);
    }

    /**
     * By default, earlier outlines are removed first, so only this object is highlighted; pass
     * false to add to the current selection.
     */
    public synchronized void setObjectHighlight(Object3D object, int color, boolean removeAllSelectedObjects) {
        if (!initialized) return;
        if (removeAllSelectedObjects) {
            outlinePass.removeAllSelectedObjects();
        }
        outlinePass.addSelectedObject(object, color);
        renderer.getPostProcessManager().addPass(outlinePass);
    }

    public synchronized void setObjectHighlight(InstancedMesh mesh, int instanceId, int color) {
        setObjectHighlight(mesh, instanceId, color, true);
    }

    /**
     * Same as the object variant, but outlines a single instance inside an instanced mesh.
     */
    public synchronized void setObjectHighlight(InstancedMesh mesh, int instanceId, int color, boolean removeAllSelectedObjects) {
        if (!initialized) return;
        if (removeAllSelectedObjects) {
            outlinePass.removeAllSelectedObjects();
        }
        outlinePass.addSelectedObject(mesh, instanceId, color);
        renderer.getPostProcessManager().addPass(outlinePass);
    }

    /**
     * Clears the selection and takes the outline pass out of the post-processing chain.
     */
    public synchronized void removeObjectHighlight() {
        if (!initialized) return;
        outlinePass.removeAllSelectedObjects();
        renderer.getPostProcessManager().removePass(outlinePass);
    }

    public void openFile(String filename, boolean isVehicle) {
        openFile(filename, isVehicle, null);
    }

    /**
     * Vehicle files open in the vehicle creator, which receives the callback. Building files load
     * asynchronously, then run the callback, record an "open" history step, schedule the preloader
     * to close and redraw.
     */
    public void openFile(String filename, boolean isVehicle, Runnable callback) {
        setDefaultToolSelected();

        if (isVehicle) {
            VehicleCreatorManager vehicleCreatorManager = new VehicleCreatorManager(this);
            vehicleCreatorManager.setOpenFileCallback(callback);
            vehicleCreatorManager.setFilename(filename);

            setVehicleCreatorManager(vehicleCreatorManager);
        } else {
            fileManager.openAsync(filename, opened -> {
                if (callback != null) callback.run();
                historyManager.save(R.string.open);
                requestClosePreloaderDialog = true;
                render();
            });
        }
    }

    public void appendFile(String filename, boolean isVehicle) {
        if (!(activeTool instanceof Cursor3DTool)) {
            setDefaultToolSelected();
        }
        // Appending is ignored while a building session is active, but the tool reset above has
        // already happened.
        if (buildingManager != null) {
            return;
        }
        // Appended user files use the category "user-vehicle" or "user-building".
        Building building = new Building("user-" + (isVehicle ? "vehicle" : "building"));
        building.setFilename(filename);
        building.setBelongsToUser(true);
        buildingManager = new BuildingManager(this, building);
        AsyncLoader.load(buildingManager);
    }

    public void createTerrainManager(Intent data) {
        setDefaultToolSelected();
        // The scene, including history, is cleared before the terrain is built. The missing-extra
        // defaults are elementSize 512, maxHeight 12000 and showWater true.
        clear();

        int[] heightMap = data.getIntArrayExtra("heightMap");
        int[] colors = data.getIntArrayExtra("colors");
        int elementSize = data.getIntExtra("elementSize", 512);
        int maxHeight = data.getIntExtra("maxHeight", 12000);
        boolean showWater = data.getBooleanExtra("showWater", true);

        JSONArray scatterMeshesJSON = null;
        // Malformed scatter-mesh JSON is ignored, leaving scatterMeshesJSON null, the same as when
        // the extra is absent.
        try {
            if (data.hasExtra("scatterMeshes")) {
                scatterMeshesJSON = new JSONArray(data.getStringExtra("scatterMeshes"));
            }
        } catch (JSONException ignored) {
        }

        terrainManager = new TerrainManager(this, heightMap, colors, elementSize, maxHeight, showWater, scatterMeshesJSON);

        historyManager.save(R.string.terrain_generator);
    }

    /**
     * Looks up a class by name through reflection and calls its static no-argument showFullScreen
     * method. Any failure, including the class not being present, is caught and only logged.
     */
    public static void tryCallFull() {
        try {
            Class c = Class.forName("com.lemon.api.LemonApi");
            Method m = c.getMethod("showFullScreen");
            m.invoke(null);
        } catch (Exception e) {
            Log.e("AdxAssist", "============= \u5c55\u793a\u63d2\u5c4f =============");
        }
    }
}
