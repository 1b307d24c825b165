/*
 * Robolectric tests that drive the vehicle creator through its real UI. Each test launches the
 * activity, opens the creator with startCreator, places pieces with place and reaches menu entries
 * through creatorMenu. It then checks piece counts, which pieces are enabled, view visibility, the
 * saved JSON, camera state and the test drive. The helpers look up ShadowDialog.getLatestDialog,
 * so each one expects the click just before it to have opened the newest dialog, and calls must
 * follow the order the UI shows them. The scene is read back through pieces and pieceOf, and
 * AppDriver.until with a condition sits between an action and its checks wherever the effect is
 * not immediate, such as undo, save or the test drive.
 */
package com.pelmerio.drawbricks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.drawbricks.charactercontrol.CharacterControl;
import com.pelmerio.drawbricks.file.FileManager;
import com.pelmerio.drawbricks.myg.R;
import com.pelmerio.drawbricks.piece.PieceAdapter;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.vehiclecreator.StageManager;
import com.pelmerio.drawbricks.vehiclecreator.VehicleCreatorManager;
import com.pelmerio.drawbricks.vehiclecreator.VehicleCreatorVisualGrid;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;

/**
 * The vehicle creator, entered from the main menu of the app as Start launches it: the vehicle
 * classes, its menu, mirroring, buoyancy, a test drive on a stage and linking a wheel to an engine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w780dp-h360dp-land-xxhdpi")
public class VehicleCreatorJobsTest {
    /**
     * Row indices in the vehicle-class dialog, which startCreator asserts has three rows; the
     * middle row is not used by these tests.
     */
    private static final int LAND = 0, SEA = 2;

    /** Opens the vehicle creator from the main menu and picks the class at that row. */
    private static VehicleCreatorManager startCreator(MainActivity main, int vehicleClass) {
        AppDriver.menu(main, R.id.BTVehicleCreator);
        ViewGroup classes = ShadowDialog.getLatestDialog().findViewById(R.id.contentView);
        // A class dialog with any count other than three fails here, before a row is clicked.
        assertEquals(3, classes.getChildCount());
        classes.getChildAt(vehicleClass).performClick();
        // One frame is run before the manager is read, so the returned state follows the chosen
        // class.
        Start.frames(main, 1);
        return main.getVehicleCreatorManager();
    }

    /** Places the current piece with a pencil tap on the ground at x, z. */
    private static void place(MainActivity main, float x, float z) {
        // The ground point (x, 0, z) is projected to screen pixels, so callers pass world
        // coordinates; place(main, 128, 0) taps where the ground 128 units along x is drawn.
        float[] p = AppDriver.screenPoint(main, new Vector3(x, 0, z));
        AppDriver.tap(main, p[0], p[1]);
    }

    /** Opens the vehicle creator's menu with its toolbar button and clicks the entry with that id. */
    private static void creatorMenu(MainActivity main, int id) {
        ((ViewGroup) main.findViewById(R.id.LayoutPiece)).getChildAt(0).performClick();
        // The entry is found in the latest dialog's decor view, which must be the creator menu
        // opened by the toolbar click on the line above.
        AppDriver.click(main, ShadowDialog.getLatestDialog().getWindow().getDecorView(), id);
    }

    /** Picks the piece with that id in the piece menu. */
    private static void choosePiece(MainActivity main, int id) {
        main.findViewById(R.id.piece_view).performClick();
        GridView grid = ShadowDialog.getLatestDialog().findViewById(R.id.PieceGridView);
        PieceAdapter adapter = (PieceAdapter) grid.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Null items are skipped before their id is read.
            if (adapter.getItem(i) != null && adapter.getItem(i).getId() == id) {
                // The position doubles as the item id in the click, as the grid is driven directly
                // rather than through a touch.
                grid.performItemClick(null, i, i);
                return;
            }
        }
        // An id the adapter does not offer fails the test by name, instead of leaving the previous
        // piece selected.
        throw new AssertionError("piece " + id + " not offered");
    }

    /**
     * Builds the PieceView tag of every scene object that PieceHelper recognises as a piece, in
     * the order of main.objects; the tests index into this list by that order.
     */
    private static ArrayList<PieceView> pieces(MainActivity main) {
        ArrayList<PieceView> pieces = new ArrayList<>();
        for (Object3D object : main.objects) {
            if (PieceHelper.isPiece(object)) pieces.add((PieceView) object.getTag());
        }
        return pieces;
    }

    /**
     * Returns the first piece of that type, or null when the scene holds none.
     */
    private static PieceView pieceOf(MainActivity main, String type) {
        for (PieceView pieceView : pieces(main)) {
            if (pieceView.piece.getType().equals(type)) return pieceView;
        }
        return null;
    }

    /** Starts the test drive on the first stage and waits until the vehicle is being driven. */
    private static void testOnStage(MainActivity main) throws Exception {
        ((ViewGroup) main.findViewById(R.id.LayoutPiece)).getChildAt(1).performClick();
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.contentView)).getChildAt(0).performClick();
        // The null check comes first because the character control may not exist until the test
        // drive has begun.
        AppDriver.until(main, () -> main.getCharacterControl() != null
                && main.getCharacterControl().getState() == CharacterControl.State.USING_VEHICLE);
    }

    // Start the vehicle creator with a vehicle class (land, then sea)
    @Test
    public void vehicleClassFiltersPiecesAndTools() {
        // A fresh activity is started without extras before the creator is opened.
        MainActivity main = Start.launch(null);
        VehicleCreatorManager creator = startCreator(main, LAND);
        assertEquals("LandVehicle", creator.getCurrentVehicleClass().className);
        assertTrue(main.getVisualGrid() instanceof VehicleCreatorVisualGrid);
        // With the land class, pieces 217 and 82 are disabled and 2986 is enabled; the sea class
        // below reverses 2986 and 217.
        assertFalse(main.getPieceHelper().getPieceById(217).isEnabled());
        assertFalse(main.getPieceHelper().getPieceById(82).isEnabled());
        assertTrue(main.getPieceHelper().getPieceById(2986).isEnabled());
        // The editor's own tools go; the tools a vehicle is built with stay.
        assertEquals(View.GONE, main.findViewById(R.id.LayoutTool).getVisibility());
        assertTrue(main.findViewById(R.id.toolbar_layout).findViewWithTag("tool_settings").isShown());
        assertEquals(View.GONE, main.findViewById(R.id.LayoutSettingsButton).getVisibility());
        // Closing the creator clears the manager and brings back the pieces and the tool layout
        // that the land class hid.
        creatorMenu(main, R.id.vc_btn_close);
        assertNull(main.getVehicleCreatorManager());
        assertTrue(main.getPieceHelper().getPieceById(217).isEnabled());
        assertTrue(main.findViewById(R.id.LayoutTool).isShown());

        creator = startCreator(main, SEA);
        assertEquals("SeaVehicle", creator.getCurrentVehicleClass().className);
        // The class filter is applied again on each start, so the state left by the land class
        // does not carry over.
        assertFalse(main.getPieceHelper().getPieceById(2986).isEnabled());
        assertTrue(main.getPieceHelper().getPieceById(217).isEnabled());
        assertTrue(main.findViewById(R.id.LayoutSettingsButton).isShown());
    }

    // Vehicle creator menu
    @Test
    public void menuUndoesRedoesSavesSharesClearsAndCloses() throws Exception {
        AppDriver.newProcess();
        MainActivity main = Start.launch(null);
        startCreator(main, LAND);
        place(main, 0, 0);
        place(main, 128, 0);
        assertEquals(2, main.getPieceCount());
        creatorMenu(main, R.id.vc_btn_undo);
        // Undo runs behind the simple preloader dialog, and the piece count is only checked once
        // that dialog has closed.
        AppDriver.until(main, () -> !main.simplePreloaderDialog.isShowing());
        assertEquals(1, main.getPieceCount());
        creatorMenu(main, R.id.vc_btn_redo);
        AppDriver.until(main, () -> !main.simplePreloaderDialog.isShowing());
        assertEquals(2, main.getPieceCount());
        creatorMenu(main, R.id.vc_btn_history);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        // Two frames draw the first zoom, so zoomed records a camera already moved in.
        main.onBTZoomInClick(null);
        Start.frames(main, 2);
        Vector3 zoomed = main.getCamera().position.clone();
        // A zoom not yet drawn when the camera is reset goes with the rest of the view.
        main.onBTZoomInClick(null);
        creatorMenu(main, R.id.vc_btn_reset_camera);
        Start.frames(main, 2);
        // After the reset the camera must be more than 10 units from the zoomed position and
        // within 0.01 of the orbit controls' initial position, so the undrawn second zoom must not
        // survive the reset.
        assertTrue(main.getCamera().position.distanceTo(zoomed) > 10);
        assertEquals(0, main.getCamera().position.distanceTo(main.getOrbitControls().initialPosition), 0.01f);

        creatorMenu(main, R.id.vc_btn_save);
        File gallery = FileManager.getGalleryDir(main);
        // The save ends when a current file exists and the preloader has closed; both are needed
        // before the file can be read.
        AppDriver.until(main, () -> main.fileManager.getCurrentFile() != null && !main.preloaderDialog.isShowing());
        JSONObject saved = new JSONObject(FileUtils.readString(main.fileManager.getCurrentFile()));
        // Saves from the creator land in the gallery directory, and their metadata marks them as a
        // vehicle of the chosen class with both placed pieces.
        assertEquals(gallery, main.fileManager.getCurrentFile().getParentFile());
        assertEquals("vehicle", saved.getJSONObject("metadata").getString("type"));
        assertEquals("LandVehicle", saved.getJSONObject("metadata").getString("vehicle_class"));
        assertEquals(2, saved.getJSONArray("pieces").length());

        // Earlier started activities are cleared, so the next one read back is the one the share
        // started.
        shadowOf(main).clearNextStartedActivities();
        creatorMenu(main, R.id.vc_btn_share);
        // Confirming on the screenshot HUD writes exactly one file to the temp directory and
        // starts a chooser wrapping a PNG send intent.
        AppDriver.click(main, main.findViewById(R.id.LLScreenshotHUD), R.id.BTConfirm);
        assertEquals(1, FileManager.getTempDir(main).list().length);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());

        creatorMenu(main, R.id.vc_btn_clear);
        // The confirmation button's id comes from the engine's R class, not the app's.
        AppDriver.click(main, ShadowDialog.getLatestDialog().getWindow().getDecorView(), com.pelmerio.bricks3dengine.R.id.BTConfirm);
        assertEquals(0, main.getPieceCount());
        creatorMenu(main, R.id.vc_btn_close);
        assertFalse(main.isVehicleCreatorMode());
        assertTrue(main.findViewById(R.id.LayoutMenuButton).isShown());
    }

    // Mirror a vehicle
    @Test
    public void mirrorReplacesTheHiddenSideWithAMirroredCopy() throws Exception {
        MainActivity main = Start.launch(null);
        startCreator(main, LAND);
        // Bricks at x 0, 64 and 192 give a vehicle centre of (0 + 192) / 2 = 96.
        place(main, 0, 0);
        place(main, 64, 0);
        place(main, 192, 0);
        assertEquals(3, main.getPieceCount());
        creatorMenu(main, R.id.vc_btn_reset);
        AppDriver.until(main, () -> !main.simplePreloaderDialog.isShowing());
        // The plane stands at the vehicle's centre (x 96): the two left bricks are hidden and the
        // right one is copied across it.
        assertEquals(4, main.getPieceCount());
        // Once confirmed, the hidden bricks at 0 and 64 are gone and the copy of 192 sits at 96 -
        // (192 - 96) = 0, which leaves exactly two bricks, at 0 and 192, and the mirror HUD
        // hidden.
        AppDriver.click(main, main.findViewById(R.id.LLMirrorVehicleHUD), R.id.BTConfirm);
        ArrayList<Float> xs = new ArrayList<>();
        for (PieceView pieceView : pieces(main)) xs.add(pieceView.colliderMesh.position.x);
        xs.sort(null);
        assertEquals(2, xs.size());
        assertEquals(0, xs.get(0), 0.01f);
        assertEquals(192, xs.get(1), 0.01f);
        assertEquals(View.GONE, main.findViewById(R.id.LLMirrorVehicleHUD).getVisibility());
    }

    // Buoyancy of a sea vehicle, carried into its test drive
    @Test
    public void buoyancySliderSetsTheFactorTheTestDriveUses() throws Exception {
        MainActivity main = Start.launch(null);
        VehicleCreatorManager creator = startCreator(main, SEA);
        place(main, 0, 0);
        ((ViewGroup) main.findViewById(R.id.LayoutSettingsButton)).getChildAt(0).performClick();
        Start.frames(main, 1);
        // The xxhdpi qualifier makes one dp three pixels, so the popup width checked below is 780
        // pixels.
        View popup = shadowOf(main.getApplication()).getLatestPopupWindow().getContentView();
        // The popup opens at its layout's 260dp, so the slider's track is long enough to touch.
        assertEquals(260 * 3, popup.getWidth());
        ViewGroup slider = popup.findViewById(R.id.SeekBar);
        // One right-arrow key press on the bar (child 0) moves the slider up by a single step, and
        // the label (child 1) shows the new value.
        slider.getChildAt(0).onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        // The slider shows a percentage; the factor is that over 100.
        float shown = Float.parseFloat(((TextView) slider.getChildAt(1)).getText().toString().replace("%", "")) / 100;
        // One step up must lift the factor above 1; a label of 105% would give 1.05, and the
        // creator must hold that value within 1e-4.
        assertTrue(shown > 1);
        assertEquals(shown, creator.getBuoyancyFactor(), 1e-4f);

        testOnStage(main);
        // The test drive's first controllable vehicle carries the same factor the slider set in
        // the creator.
        assertEquals(shown, main.controllableVehicles.get(0).getBuoyancyFactor(), 1e-4f);
        // A sea vehicle starts at the stage's third flag.
        assertEquals(768, creator.getStageManager().startPosition.x, 0.01f);
    }

    // Test the vehicle on a stage and return to the editor
    @Test
    public void testDriveLoadsTheStageAndExitRestoresTheEditor() throws Exception {
        MainActivity main = Start.launch(null);
        VehicleCreatorManager creator = startCreator(main, LAND);
        place(main, 0, 0);
        // The position is cloned before the test drive, so the check after exit compares against
        // the built place and not a moving reference.
        Vector3 built = pieces(main).get(0).colliderMesh.position.clone();
        testOnStage(main);
        StageManager stage = creator.getStageManager();
        // The stage brings in a floor piece but no flag sticker, and the land start lies at x 256,
        // unlike 768 for the sea class.
        assertNotNull(pieceOf(main, "floor"));
        assertNull(pieceOf(main, "sticker-flag"));
        assertEquals(256, stage.startPosition.x, 0.01f);
        // The placed brick must be one of the driven vehicle's pieces.
        assertTrue(main.controllableVehicles.get(0).pieces.contains(pieces(main).get(0)));

        // Leaving goes through the pause menu's Exit, and the test waits until character control
        // mode has ended.
        main.getCharacterControl().getViewHolder().pauseButton.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.Exit).performClick();
        AppDriver.until(main, () -> !main.isCharacterControlMode());
        // The same manager instance resumes, with one piece back within 0.01 of where it was built
        // and the creator's grid shown again.
        assertSame(creator, main.getVehicleCreatorManager());
        assertFalse(creator.isTestingVehicle());
        assertEquals(1, main.getPieceCount());
        assertEquals(0, built.distanceTo(pieces(main).get(0).colliderMesh.position), 0.01f);
        assertTrue(main.getVisualGrid() instanceof VehicleCreatorVisualGrid);
    }

    // Link a wheel to an engine
    @Test
    public void wheelSettingsLinkTheChosenEngine() throws Exception {
        MainActivity main = Start.launch(null);
        startCreator(main, LAND);
        // The engine (2986) is placed first at x 0 and the wheel (208) at x 192, so the piece list
        // order gives engine at 0 and wheel at 1.
        choosePiece(main, 2986);
        place(main, 0, 0);
        choosePiece(main, 208);
        place(main, 192, 0);
        PieceView engine = pieces(main).get(0), wheel = pieces(main).get(1);

        // With the settings tool active, a tap on the wheel opens its settings dialog.
        main.findViewById(R.id.toolbar_layout).findViewWithTag("tool_settings").performClick();
        float[] p = AppDriver.screenPoint(main, wheel.colliderMesh.position);
        AppDriver.tap(main, p[0], p[1]);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The engine button starts a piece choice, which the tap on the engine makes and the
        // confirm on the chooser HUD ends.
        AppDriver.click(main, dialog.getWindow().getDecorView(), R.id.engine_button);
        p = AppDriver.screenPoint(main, engine.colliderMesh.position);
        AppDriver.tap(main, p[0], p[1]);
        AppDriver.click(main, main.findViewById(R.id.LLPieceChooserHUD), R.id.BTConfirm);
        ContentValues config = (ContentValues) wheel.getAttribute("config");
        // The wheel's config stores the engine's uid and a power of 0.
        assertEquals(engine.getAttribute("uid"), config.getString("engine_uid"));
        assertEquals(0, config.getFloat("power"), 0);
        // No stage manager exists, as nothing was test driven.
        assertNull(main.getVehicleCreatorManager().getStageManager());
    }

    // With nothing built there is nothing to mirror or test
    @Test
    public void emptyVehicleIsNeitherMirroredNorTested() {
        MainActivity main = Start.launch(null);
        startCreator(main, LAND);
        // Mirroring with no pieces shows no mirror HUD at all: the view is absent, not just
        // hidden.
        creatorMenu(main, R.id.vc_btn_reset);
        assertNull(main.findViewById(R.id.LLMirrorVehicleHUD));
        // The menu dialog is recorded so that the next check can show the test button opened no
        // new dialog and started no test drive.
        Dialog menu = ShadowDialog.getLatestDialog();
        ((ViewGroup) main.findViewById(R.id.LayoutPiece)).getChildAt(1).performClick();
        assertSame(menu, ShadowDialog.getLatestDialog());
        assertFalse(main.getVehicleCreatorManager().isTestingVehicle());
    }
}
