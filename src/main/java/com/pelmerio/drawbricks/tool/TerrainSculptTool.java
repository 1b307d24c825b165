/*
 * Lets the user reshape a heightfield terrain by touch, using a mode picked from the option
 * buttons: lower, raise, flatten or blur the grid cell under the ray. A press only arms the touch
 * timer. Sculpting starts once the timer reports ready and the first sculptTerrain call hits the
 * mesh, and that success sets isSculpting. isSculpting then lets move events keep sculpting and
 * makes release save a history entry. The per-stroke state (the flatten reference height and each
 * cell's starting height) is cleared on both press and release, so every stroke starts fresh.
 */
package com.pelmerio.drawbricks.tool;

import android.view.MotionEvent;
import android.view.View;

import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.core.Raycaster;
import com.pelmerio.bricks3dengine.core.SparseArray;
import com.pelmerio.bricks3dengine.geometries.HeightfieldGeometry;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.contentdialog.AppHelpDialog;
import com.pelmerio.drawbricks.myg.R;
import com.pelmerio.drawbricks.terrain.ColorOptionsPopup;
import com.pelmerio.drawbricks.terrain.TerrainManager;
import com.pelmerio.drawbricks.widget.TouchTimerView;

public class TerrainSculptTool extends Tool {
    private final MainActivity activity;
    private final TouchTimerView touchTimerView;
    private boolean isSculpting = false;
    /**
     * Maps a face index to the height that cell had when this stroke first touched it, so raise
     * and lower are bounded per stroke rather than per event.
     */
    private final SparseArray<Float> startHeights = new SparseArray<>();
    /**
     * NaN means no reference yet for this stroke; the first flatten hit fixes it.
     */
    private float flattenHeight = Float.NaN;
    /**
     * While NONE, touch, press and sculpt handling all do nothing.
     */
    private Mode mode = Mode.NONE;

    public TerrainSculptTool(MainActivity activity) {
        super(activity);
        this.activity = activity;
        touchTimerView = activity.findViewById(R.id.TouchTimerView);
        useToolOptions = true;
    }

    @Override
    public void onChange(Tool oldTool, Tool newTool) {
        if (newTool == this) {
            mode = Mode.NONE;
            // Acts as a toggle: clicking the selected button leaves every button off and the mode
            // at NONE, while clicking another selects it and derives the mode from its tag. For
            // example "MODE_RAISE" gives RAISE; a tag that doesn't name a Mode after the prefix is
            // removed makes valueOf throw.
            View.OnClickListener onClickListener = view -> {
                boolean selected = !view.isSelected();
                deselectAllModeButtons();
                view.setSelected(selected);
                String viewTag = view.getTag().toString();
                if (selected) {
                    mode = Mode.valueOf(viewTag.replace("MODE_", ""));
                }
            };
            // Buttons are found by the tag "MODE_" plus the enum name; modes without a button,
            // such as NONE, are skipped.
            for (Mode value : Mode.values()) {
                View modeButton = toolOptionsView.findViewWithTag("MODE_" + value);
                if (modeButton != null) {
                    modeButton.setOnClickListener(onClickListener);
                    modeButton.setSelected(false);
                }
            }
            View modeColor = toolOptionsView.findViewById(R.id.BTColorOptions);
            modeColor.setOnClickListener(view -> ColorOptionsPopup.show(activity.getTerrainManager(), view, activity::render));

            // The timer is shown only while this tool is active and hidden again when switching
            // away.
            touchTimerView.setVisibility(View.VISIBLE);
            AppHelpDialog.show(activity, "terrain_sculpt_tool");
        } else if (oldTool == this) {
            touchTimerView.setVisibility(View.GONE);
        }
    }

    private boolean sculptTerrain(Raycaster raycaster) {
        TerrainManager terrainManager = activity.getTerrainManager();
        if (terrainManager != null) {
            Mesh mesh = terrainManager.getTerrainMesh();
            RaycastHit raycastHit = raycaster.intersectObject(mesh);
            if (raycastHit.hasHit && raycastHit.distance <= 16000.0f) {
                HeightfieldGeometry geometry = (HeightfieldGeometry) mesh.getGeometry();
                // The face index is mapped to grid coordinates by the geometry depth, e.g. depth
                // 64 and face 130 give x = 130 % 64 = 2 and z = 130 / 64 = 2.
                int x = raycastHit.faceIndex % geometry.getDepth();
                int z = raycastHit.faceIndex / geometry.getDepth();
                float height = geometry.getHeightAt(x, z);
                float newHeight = height;
                switch (mode) {
                    case FLATTEN:
                        if (Float.isNaN(flattenHeight)) {
                            flattenHeight = height;
                        }
                        // Cells more than 1024 above or below the reference height are left
                        // unchanged, so flattening does not drag distant peaks or pits.
                        if (Math.abs(height - flattenHeight) <= 1024.0f) {
                            newHeight = flattenHeight;
                        }
                        break;
                    case RAISE:
                    case LOWER:
                        if (!startHeights.containsKey(raycastHit.faceIndex)) {
                            startHeights.put(raycastHit.faceIndex, height);
                        }
                        float startHeight = startHeights.get(raycastHit.faceIndex);
                        // Each call moves the cell 32 units, clamped to ±160 around its stroke
                        // start height. For example, raising from 100 gives 132, 164, 196, 228,
                        // 260 and then stays at 260.
                        if (mode == Mode.RAISE) newHeight += 32.0f;
                        else if (mode == Mode.LOWER) newHeight -= 32.0f;
                        newHeight = Mathf.clamp(newHeight, startHeight - 160.0f, startHeight + 160.0f);
                        break;
                    case BLUR:
                        newHeight = geometry.computeBoxBlur(x, z);
                        // Border cells have no full neighbourhood to blur (NaN): they keep their height.
                        if (Float.isNaN(newHeight)) newHeight = height;
                        break;
                    default:
                        break;
                }
                // The result is clamped into [0, maxHeight] whatever the mode; NONE rewrites the
                // same height.
                geometry.setHeightAt(x, z, Mathf.clamp(newHeight, 0.0f, terrainManager.getMaxHeight()));
                Box3 bounds = new Box3();
                // Collision is tested against the box of the 3×3 cell neighbourhood; for blur it
                // is grown by 32 units.
                geometry.helper.getAABB(x - 1, x + 1, z - 1, z + 1, bounds);
                if (mode == Mode.BLUR) {
                    bounds.expand(32.0f);
                }
                // Revert the change if the terrain would now collide with something.
                if (activity.simpleCollisionDetector.detectCollision(bounds)) {
                    geometry.setHeightAt(x, z, height);
                }
                // The vertex buffer is flagged for re-upload, and true is returned even if the
                // change was just reverted.
                geometry.vertices.setNeedsUpdate(true);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
        // Events reach the hold timer only once a mode is chosen.
        if (mode == Mode.NONE) return;
        touchTimerView.setEnabled(true);
        touchTimerView.onTouchEvent(event);
    }

    @Override
    public void onActionDown(Raycaster raycaster) {
        if (mode == Mode.NONE) return;

        isSculpting = false;
        // Per-stroke state is reset before arming, so the callback sees a clean stroke.
        flattenHeight = Float.NaN;
        startHeights.clear();

        // Runs when the hold completes, using the raycaster from the press; if that first sculpt
        // misses the terrain, isSculpting stays false and later moves are ignored.
        touchTimerView.setOnReady(() -> {
            if (sculptTerrain(raycaster)) {
                isSculpting = true;
                enableOrbitControls = false;
            }
        });
    }

    @Override
    public void onActionMove(Raycaster raycaster) {
        if (isSculpting) {
            sculptTerrain(raycaster);
        }
    }

    @Override
    public void onActionUp(Raycaster raycaster) {
        if (isSculpting) {
            // A history entry is recorded only when a stroke actually began.
            activity.historyManager.save(R.string.terrain_sculpt_tool);
        }
        touchTimerView.setEnabled(false);

        isSculpting = false;
        flattenHeight = Float.NaN;
        startHeights.clear();
    }

    /**
     * Also resets the mode to NONE, so the shared click listener can reselect from a clean state.
     */
    private void deselectAllModeButtons() {
        mode = Mode.NONE;
        for (Mode value : Mode.values()) {
            View modeButton = toolOptionsView.findViewWithTag("MODE_" + value);
            if (modeButton != null) {
                modeButton.setSelected(false);
            }
        }
    }

    private enum Mode {NONE, LOWER, RAISE, FLATTEN, BLUR}
}
