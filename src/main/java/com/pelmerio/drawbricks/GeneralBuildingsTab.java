/*
 * Lists the app's bundled buildings in a category-filtered grid and shows the selected one as a
 * rotating 3D model. init reads the list from a resource, builds the adapter and category combo
 * box, and wires the grid, the start button and the vehicle test button. The renderer calls update
 * every frame. It creates the orbit controls on the first frame and compares the adapter's
 * selected position with the last one loaded. On a change it loads that building on a background
 * thread. The loadingBuilding flag keeps one load running at a time and hides the container until
 * the load ends.
 */
package com.pelmerio.drawbricks;

import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.preference.PreferenceManager;

import com.anythink.sdk.core.R;
import com.pelmerio.bricks3dengine.controls.SphericalControls;
import com.pelmerio.bricks3dengine.core.ArrayAssoc;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.renderer.GLTextures;
import com.pelmerio.bricks3dengine.widget.ComboBox;
import com.pelmerio.drawbricks.building.Building;
import com.pelmerio.drawbricks.building.BuildingAdapter;
import com.pelmerio.drawbricks.contentdialog.StageSelectDialog;
import com.pelmerio.drawbricks.piece.PieceHelper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeneralBuildingsTab extends BuildingsTab {
    private BuildingAdapter adapter;
    private PieceHelper pieceHelper;
    private SharedPreferences preferences;
    private SphericalControls sphericalControls;
    /**
     * Centre of the last loaded building's bounding box; the camera orbits it and looks at it.
     */
    private final Vector3 center = new Vector3();
    /**
     * Position last loaded into the container; -1 forces a load on the next update, because the
     * adapter's position then differs.
     */
    private int selectedPosition = -1;
    private float elapsedTime = 0;
    private boolean autoRotation = true;
    /**
     * True while a background load runs; it blocks a second load and keeps the container hidden in
     * update.
     */
    private boolean loadingBuilding = false;
    /**
     * Parent of all preview pieces; added to the scene once in init and emptied before each load.
     */
    private final Object3D container = new Object3D();

    public GeneralBuildingsTab(BuildingsActivity activity) {
        super(activity);
    }

    private void createCBCategory(JSONArray buildingsData) {
        ArrayAssoc<Integer> howManyCategories = new ArrayAssoc<>();
        int length = buildingsData.length();

        for (int i = 0; i < length; i++) {
            try {
                JSONObject object = buildingsData.getJSONObject(i);
                String category = object.getString("category");

                // A category's first entry is set to 0 so the put below makes it 1; three vehicle
                // entries therefore label the vehicle item "… (3)".
                if (!howManyCategories.containsKey(category)) {
                    howManyCategories.put(category, 0);
                }
                howManyCategories.put(category, howManyCategories.get(category) + 1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        ComboBox cbFilter = this.activity.findViewById(R.drawable.anythink_myoffer_bg_feedback_dialog);
        cbFilter.setItems(new ComboBox.DropdownItem[]{
                new ComboBox.DropdownItem(activity.getString(com.pelmerio.drawbricks.myg.R.string.category_all), "all", activity.getString(com.pelmerio.drawbricks.myg.R.string.category)),
                new ComboBox.DropdownItem(activity.getString(com.pelmerio.drawbricks.myg.R.string.category_building) + " (" + howManyCategories.get("building") + ")", "building"),
                new ComboBox.DropdownItem(activity.getString(com.pelmerio.drawbricks.myg.R.string.category_vehicle) + " (" + howManyCategories.get("vehicle") + ")", "vehicle"),
                new ComboBox.DropdownItem(activity.getString(com.pelmerio.drawbricks.myg.R.string.category_character) + " (" + howManyCategories.get("character") + ")", "character")
        });
        cbFilter.setSelectedItem(this.adapter.getSelectedCategory());
        cbFilter.setOnItemSelectedListener(dropdownItem -> {
            adapter.setSelectedCategory(dropdownItem.value);
            // Resetting to -1 makes the next update reload whatever the adapter now has selected,
            // even at the same index.
            selectedPosition = -1;
            // Persisted so init restores the category, defaulting to "all".
            preferences.edit().putString("building_category", dropdownItem.value).apply();
        });
    }

    @Override
    public void init() {
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        pieceHelper = new PieceHelper(activity);
        pieceHelper.setUseInstancedMesh(true);
        pieceHelper.setScene(container);
        activity.scene.addChild(container);

        // The texture uploads are queued for the start of the renderer's next frame rather than
        // run here.
        this.activity.renderer.runOnBeginDrawFrame(() -> {
            GLTextures.uploadTexture(pieceHelper.bricksTexture, 0);
            GLTextures.uploadTexture(pieceHelper.tilemapTexture, 0);
        });

        JSONArray buildingsData = null;

        try {
            buildingsData = new JSONArray(FileUtils.readString(activity, R.style.AnythinkAppTheme));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        adapter = new BuildingAdapter(activity, buildingsData);
        adapter.setSelectedCategory(preferences.getString("building_category", "all"));
        this.createCBCategory(buildingsData);

        GridView gvComponents = activity.findViewById(R.drawable.anythink_reward_shape_mof_like_normal);
        gvComponents.setAdapter(adapter);
        gvComponents.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> {
            adapter.setSelectedPosition(position);
            // Views are kept for this redraw only; setClearViews(true) runs from a posted task
            // after the current UI pass.
            adapter.setClearViews(false);
            adapter.notifyDataSetChanged();
            gvComponents.post(() -> adapter.setClearViews(true));
        });

        activity.findViewById(R.drawable.anythink_browser_refresh_icon).setOnClickListener(v -> {
            Building item = adapter.getSelectedItem();
            // Starting does nothing for a building with premium pieces unless the premium pack is
            // bought; loadBuilding also hides the button then.
            if (item.hasPremiumPieces() && !activity.premiumPackPurchased) return;
            activity.result.setAction("START_BUILDING");
            activity.result.putExtra("id", item.getId());
            activity.result.putExtra("category", item.getCategory());
            activity.finish();
        });

        activity.findViewById(R.drawable.anythink_expressad_progress_drawable).setOnClickListener(v -> {
            StageSelectDialog stageSelectDialog = new StageSelectDialog(activity);
            stageSelectDialog.setOnConfirmListener(stageId -> {
                Building item = adapter.getSelectedItem();
                activity.result.setAction("TEST_VEHICLE");
                // The test run gets the building's filename and the chosen stage id as a string
                // through the activity result.
                activity.result.putExtra("filename", item.getFilename());
                activity.result.putExtra("stage_id", stageId.toString());
                activity.finish();
                return true;
            });
            stageSelectDialog.show();
        });
    }

    private void loadBuildingAsync() {
        if (this.loadingBuilding) return;
        this.loadingBuilding = true;

        activity.simplePreloaderDialog.showOnUiThread();
        // Hidden so a half-built building is not drawn; update makes it visible again once
        // loadingBuilding is false.
        this.container.setVisible(false);

        // A new single-thread executor is made for each load; shutdown lets the queued task finish
        // and then ends the thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            this.loadBuilding();
            // Cleared only after loadBuilding returns, which catches its own exceptions, so a
            // failed load does not block later ones.
            this.loadingBuilding = false;
        });
        executor.shutdown();
    }

    private void loadBuilding() {
        try {
            // Resetting time and auto-rotation makes each building start at the same -45° Y angle
            // and turn again.
            this.elapsedTime = 0;
            this.autoRotation = true;

            this.activity.simplePreloaderDialog.showOnUiThread();
            this.pieceHelper.clearInstancedMeshes(true);
            this.container.removeAllChildren();

            // selectedPosition was copied from the adapter in update just before this load began.
            Building item = adapter.getItem(selectedPosition);
            Box3 boundingBox = new Box3();

            // The bounding box filled by load supplies the orbit centre used by update.
            item.load(this.pieceHelper, boundingBox);
            boundingBox.getCenter(center);

            float fov = 16;
            float padding = 0.75f;

            // The returned fit distance for a 16° field of view and 0.75 padding becomes the orbit
            // radius.
            float distance = activity.camera.fitToObject(container, padding, fov);
            sphericalControls.setHorizontalOffset(distance);

            // Button visibilities are worked out on the loader thread and applied in
            // runOnUiThread, since views must be changed on the UI thread.
            int visibility = item.hasPremiumPieces() && !this.activity.premiumPackPurchased ? View.GONE : View.VISIBLE;
            int progressBtnVisibility = item.isVehicle() ? View.VISIBLE : View.GONE;

            this.activity.runOnUiThread(() -> {
                activity.findViewById(R.drawable.anythink_browser_refresh_icon).setVisibility(visibility);
                activity.findViewById(R.drawable.anythink_expressad_progress_drawable).setVisibility(progressBtnVisibility);
                activity.simplePreloaderDialog.close();
            });
        } catch (Exception ex) {
            ex.printStackTrace();
            this.activity.runOnUiThread(() -> activity.simplePreloaderDialog.close());
        }
    }

    @Override
    public void update(float dt) {
        // Built on the first frame at X 16° and Y -45°, with X rotation turned off.
        if (this.sphericalControls == null) {
            this.sphericalControls = new SphericalControls(activity.camera);
            this.sphericalControls.setCurrentRotationX(Mathf.toRadians(16));
            this.sphericalControls.setCurrentRotationY(-Mathf.toRadians(45));
            this.sphericalControls.setEnableRotationX(false);
        }

        // Loads only after the activity is initialized, while no load runs, and when the adapter's
        // selection differs from the one loaded.
        if (activity.initialized && !this.loadingBuilding && this.selectedPosition != this.adapter.getSelectedPosition()) {
            this.selectedPosition = this.adapter.getSelectedPosition();
            this.loadBuildingAsync();
        }

        if (this.autoRotation) {
            // Y grows 0.2 radians per unit of elapsed time: at elapsedTime 5 it is -0.785 + 1.0 =
            // 0.215 radians.
            this.sphericalControls.setCurrentRotationY(-Mathf.toRadians(45) + (this.elapsedTime * 0.2f));
        }

        this.sphericalControls.update();
        // The camera sits at the centre plus the orbit offset and is aimed back at the centre.
        activity.camera.position.copy(this.center).add(this.sphericalControls.offset);
        activity.camera.lookAt(this.center);

        this.elapsedTime += dt;

        // If we're loading a new building, we don't want to show the previous one.
        if (!this.loadingBuilding) {
            this.container.setVisible(true);
        }
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
        if (this.sphericalControls != null) this.sphericalControls.onTouchEvent(event);
        // Any touch-down stops auto-rotation until the next building load turns it back on.
        if (event.getAction() == MotionEvent.ACTION_DOWN) this.autoRotation = false;
    }

    @Override
    public void onVisibilityChange(boolean visible) {
        // update sets the container visible again on any frame when no load is running.
        container.setVisible(visible);
    }
}
