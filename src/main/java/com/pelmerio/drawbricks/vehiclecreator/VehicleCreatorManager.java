/*
 * Switches MainActivity into and out of the vehicle creator mode. init hides the normal editing
 * UI, frees the camera, swaps in the creator grid, then either asks for a vehicle class or opens a
 * file. testVehicle hands the scene to a StageManager loaded through AsyncLoader after an
 * interstitial, onExitVehicleTestMode rebuilds the editor scene, and destroy reverses init. A
 * non-null stageManager means a test is running, and mirrorVehicle or pieceChooser, when set, take
 * back presses and touches.
 */
package com.pelmerio.drawbricks.vehiclecreator;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.pelmerio.bricks3dengine.controls.OrbitControls;
import com.pelmerio.bricks3dengine.core.AppUtils;
import com.pelmerio.bricks3dengine.core.AsyncLoader;
import com.pelmerio.bricks3dengine.widget.SeekBar;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.app.SceneThemeHelper;
import com.pelmerio.drawbricks.app.VisualGrid;
import com.pelmerio.drawbricks.contentdialog.StageSelectDialog;
import com.pelmerio.drawbricks.myg.R;
import com.pelmerio.drawbricks.piece.Piece;
import com.pelmerio.drawbricks.piece.VehiclePiece;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleClass;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VehicleCreatorManager {

    /**
     * The list order is the order of the dialog rows, and setCurrentVehicleClass matches entries
     * by className.
     */
    protected final List<VehicleClass> vehicleClasses = Arrays.asList(
            new VehicleClass("LandVehicle"),
            new VehicleClass("AerialVehicle"),
            new VehicleClass("SeaVehicle")
    );

    private final MainActivity activity;
    private VehicleCreatorMenu menu;
    private PieceChooser pieceChooser;
    private MirrorVehicle mirrorVehicle;
    private VisualGrid newVisualGrid, oldVisualGrid;
    private Runnable openFileCallback;
    private VehicleClass currentVehicleClass;
    private String filename;
    private String stageId;
    private boolean temporaryTest = false;
    private StageManager stageManager;

    // 浮力因子，=1为100%
    private float buoyancyFactor = 1F;

    public VehicleCreatorManager(MainActivity activity) {
        this.activity = activity;
    }

    public void setOpenFileCallback(Runnable openFileCallback) {
        this.openFileCallback = openFileCallback;
    }

    /**
     * 设置即将要打开的文件的名称
     *
     * @param filename 文件名称
     */
    public void setFilename(String filename) {
        this.filename = filename;
    }

    /**
     * 设置是否临时手动测试生成的载具
     */
    public void setTemporaryTest(boolean temporaryTest) {
        this.temporaryTest = temporaryTest;
    }

    public boolean isTemporaryTest() {
        return temporaryTest;
    }

    /**
     * True from testVehicle, including while the ad shows and the stage loads, until
     * onExitVehicleTestMode.
     */
    public boolean isTestingVehicle() {
        return stageManager != null;
    }

    public String getStageId() {
        return stageId;
    }

    public void setStageId(String stageId) {
        this.stageId = stageId;
    }

    public void showStageSelectDialog() {
        // The dialog does not open for an empty scene, during a test, or while mirroring.
        if (!activity.hasObjects()) return;
        if (stageManager != null) return;
        if (mirrorVehicle != null) return;

        StageSelectDialog stageSelectDialog = new StageSelectDialog(activity);
        stageSelectDialog.setOnConfirmListener((Object userData) -> {
            // The chosen stage's toString becomes the stage id that StageManager reads when
            // loading.
            stageId = userData.toString();
            testVehicle();
            return true;
        });
        stageSelectDialog.show();
    }

    public void init() {
        activity.loadInterstitialAdManager();

        menu = new VehicleCreatorMenu(activity);

        if (!temporaryTest) {
            SceneThemeHelper sceneThemeHelper = activity.getSceneThemeHelper();
            sceneThemeHelper.setCurrentSceneTheme("color-1");
            sceneThemeHelper.requestUpdate();
        }

        activity.clear();

        OrbitControls orbitControls = activity.getOrbitControls();

        if (orbitControls != null) {
            // The polar limits are removed so the camera can orbit freely; destroy sets them back
            // to 0 and π/2.
            orbitControls.setMinPolarAngle(-Float.MAX_VALUE);
            orbitControls.setMaxPolarAngle(Float.MAX_VALUE);
        }

        setNewVisualGrid();

        activity.setDefaultToolSelected();
        activity.setDefaultPieceSelected();
        activity.setEnableRotate(true);

        activity.findViewById(R.id.LayoutMenuButton).setVisibility(View.GONE);
        activity.findViewById(R.id.LayoutUndoRedo).setVisibility(View.GONE);
        activity.findViewById(R.id.LayoutTool).setVisibility(View.GONE);
        activity.findViewById(R.id.VLine).setVisibility(View.GONE);
        activity.findViewById(R.id.LayoutPiece).setVisibility(View.VISIBLE);
        activity.getCrossfadeView().setEnabled(false);

        // A null filename means a new vehicle, so the class comes from the dialog.
        if (filename == null) {
            VehicleClassDialog vehicleClassDialog = new VehicleClassDialog(activity);

            vehicleClassDialog.setOnConfirmListener(userData -> {
                currentVehicleClass = (VehicleClass) userData;
                disableNotAllowedPieces();

                if (currentVehicleClass.isSeaVehicle()) {
                    activity.findViewById(R.id.LayoutSettingsButton).setVisibility(View.VISIBLE);
                }

                return true;
            });

            vehicleClassDialog.show();
        } else {
            // For an opened file, the history entry is skipped for temporary tests. After the
            // frame ends, on the UI thread, a temporary test starts at once; otherwise the
            // settings button is shown for sea vehicles. This reads currentVehicleClass, which is
            // only assigned by the class dialog or setCurrentVehicleClass.
            activity.fileManager.openAsync(filename, temporaryTest, file -> {
                if (openFileCallback != null) openFileCallback.run();

                if (!temporaryTest) {
                    activity.historyManager.save(R.string.open);
                }

                activity.getRenderer().runOnEndDrawFrame(() -> activity.runOnUiThread(() -> {
                    if (temporaryTest) {
                        testVehicle();
                    } else {
                        if (currentVehicleClass.isSeaVehicle()) {
                            activity.findViewById(R.id.LayoutSettingsButton).setVisibility(View.VISIBLE);
                        }
                        activity.preloaderDialog.close();
                    }
                }));

                activity.render();
            });
        }

        activity.render();
    }

    /**
     * The first pass disables pieces unusable in vehicles, and vehicle pieces bound to another
     * class; a null class allows any. The second pass gives each disabled group cover's group a
     * new cover: its first enabled member. For example, a disabled cover in group 7 passes the
     * cover to the first enabled group-7 piece. Nothing is re-enabled here; only enableAllPieces
     * does that.
     */
    private void disableNotAllowedPieces() {
        ArrayList<Piece> pieces = activity.getPieceHelper().getPieces();

        for (Piece piece : pieces) {
            if (!piece.isCanBeUsedInVehicle()) {
                piece.setEnabled(false);
            } else if (piece instanceof VehiclePiece) {
                VehiclePiece vehiclePiece = (VehiclePiece) piece;
                String allowedVehicleClass = vehiclePiece.getAllowedVehicleClass();
                if (allowedVehicleClass != null && !allowedVehicleClass.equals(currentVehicleClass.className)) {
                    piece.setEnabled(false);
                }
            }
        }

        ArrayList<Short> processedGroups = new ArrayList<>();

        for (Piece piece : pieces) {
            if (piece.isEnabled()) continue;

            if (piece.isGroupCover() && !processedGroups.contains(piece.getGroup())) {
                for (Piece groupPiece : pieces) {
                    if (groupPiece.isEnabled() && groupPiece.getGroup() == piece.getGroup()) {
                        groupPiece.setGroupCover(true);
                        processedGroups.add(piece.getGroup());
                        break;
                    }
                }
            }
        }

        // The piece menu is flagged so it rebuilds with the new enabled states.
        activity.getPieceMenu().setNeedsUpdate(true);
    }

    private void enableAllPieces() {
        ArrayList<Piece> pieces = activity.getPieceHelper().getPieces();

        for (Piece piece : pieces) {
            piece.setEnabled(true);
        }

        activity.getPieceMenu().setNeedsUpdate(true);
    }

    public VehicleCreatorMenu getMenu() {
        return menu;
    }

    public void setCurrentVehicleClass(String className) {
        for (VehicleClass vehicleClass : vehicleClasses) {
            if (vehicleClass.className.equals(className)) {
                currentVehicleClass = vehicleClass;
                disableNotAllowedPieces();
                break;
            }
        }
    }

    public VehicleClass getCurrentVehicleClass() {
        return currentVehicleClass;
    }

    public void testVehicle() {
        // stageManager is set before the ad, so isTestingVehicle is already true and
        // showStageSelectDialog is blocked while the ad is shown.
        stageManager = new StageManager(activity);

        activity.setDefaultToolSelected();

        activity.getInterstitialAdManager().show("vehicle_creator", 4, (success) -> {
            menu.dismiss();
            // The loader starts whatever the ad result was.
            AsyncLoader.load(stageManager);
        });
    }

    /**
     * This requires an active test, since stageManager is dereferenced without a check.
     */
    public void onExitVehicleTestMode() {
        SceneThemeHelper sceneThemeHelper = activity.getSceneThemeHelper();
        sceneThemeHelper.setCurrentSceneTheme("color-1");
        sceneThemeHelper.requestUpdate();

        if (stageManager.stageInfo != null) {
            // The world size is reset only if the stage had changed it.
            if (stageManager.stageInfo.size > 0) {
                activity.setWorldSize(0);
            }
        }

        setNewVisualGrid();

        // The current file reference is kept across clear and set back after it.
        File currentFile = activity.fileManager.getCurrentFile();
        activity.clear();
        activity.fileManager.setCurrentFile(currentFile);

        stageManager.restoreAllPiecesToScene();
        stageManager = null;
    }

    public void destroy() {
        // setOldVisualGrid needs setNewVisualGrid to have run in init.
        setOldVisualGrid();
        activity.clear();
        activity.setDefaultToolSelected();
        activity.setDefaultPieceSelected();
        activity.setEnableRotate(true);

        OrbitControls orbitControls = activity.getOrbitControls();
        orbitControls.setMinPolarAngle(0);
        orbitControls.setMaxPolarAngle((float) Math.PI / 2);

        enableAllPieces();

        // The view changes are posted to the UI thread.
        activity.runOnUiThread(() -> {
            activity.findViewById(R.id.LayoutMenuButton).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.LayoutUndoRedo).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.LayoutTool).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.VLine).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.LayoutPiece).setVisibility(View.GONE);
            activity.findViewById(R.id.LayoutSettingsButton).setVisibility(View.GONE);
            activity.getCrossfadeView().setEnabled(true);
        });
    }

    public void initMirrorVehicle() {
        if (!activity.hasObjects()) return;

        // Cancelling clears the field, so back presses and the stage dialog work normally again.
        mirrorVehicle = new MirrorVehicle(activity) {
            @Override
            public void cancel() {
                super.cancel();
                mirrorVehicle = null;
            }
        };
    }

    public void setPieceChooser(PieceChooser pieceChooser) {
        this.pieceChooser = pieceChooser;
    }

    // 返回是否处理了事件
    public boolean onBackPressed() {
        // Mirroring takes priority over the piece chooser; false tells the caller the event was
        // not handled.
        if (mirrorVehicle != null) {
            mirrorVehicle.cancel();
        } else if (pieceChooser != null) {
            pieceChooser.exit();
        } else {
            return false;
        }

        return true;
    }

    public void onTouchEvent(MotionEvent motionEvent) {
        if (pieceChooser != null) {
            pieceChooser.onTouchEvent(motionEvent);
        }
    }

    /**
     * The popup limits this to 0.05–5.0 in steps of 0.05.
     */
    public float getBuoyancyFactor() {
        return buoyancyFactor;
    }

    public void setBuoyancyFactor(float buoyancyFactor) {
        this.buoyancyFactor = buoyancyFactor;
    }

    public void showBuoyancyPopupWindow(View anchor) {
        View view = LayoutInflater.from(activity).inflate(R.layout.seekbar_popup_window, null);
        ((TextView) view.findViewById(R.id.TextView)).setText(R.string.buoyancy);
        SeekBar seekBar = view.findViewById(R.id.SeekBar);
        seekBar.setMinValue(5);
        seekBar.setMaxValue(500);
        seekBar.setStep(5);
        seekBar.setSuffix("%");
        // The slider shows percent, so 150 becomes a factor of 1.5.
        seekBar.setOnValueChangeListener((seekBar1, value) -> buoyancyFactor = value / 100F);
        seekBar.setValue(buoyancyFactor * 100F);
        AppUtils.showPopupWindow(anchor, view);
    }

    public StageManager getStageManager() {
        return stageManager;
    }

    /**
     * Does nothing if the creator grid is already active. Otherwise it remembers the current grid
     * as the old one, then creates the creator grid once and reuses it.
     */
    protected void setNewVisualGrid() {
        VisualGrid visualGrid = activity.getVisualGrid();

        if (visualGrid == newVisualGrid) return;

        oldVisualGrid = activity.getVisualGrid();
        oldVisualGrid.removeFromScene();

        if (newVisualGrid == null) newVisualGrid = new VehicleCreatorVisualGrid(activity);
        activity.setVisualGrid(newVisualGrid);
        newVisualGrid.addToScene();
    }

    /**
     * This assumes setNewVisualGrid has already filled both fields. It does nothing if the old
     * grid is already active.
     */
    protected void setOldVisualGrid() {
        VisualGrid visualGrid = activity.getVisualGrid();

        if (visualGrid == oldVisualGrid) return;

        newVisualGrid.removeFromScene();
        activity.setVisualGrid(oldVisualGrid);
        oldVisualGrid.addToScene();
    }

}
