package com.pelmerio.drawbricks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.GridView;

import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.core.JSONUtils;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.Sprite;
import com.pelmerio.drawbricks.myg.R;
import com.pelmerio.drawbricks.piece.BaseConfigurablePiece;
import com.pelmerio.drawbricks.piece.ConfigurablePiece;
import com.pelmerio.drawbricks.piece.Piece;
import com.pelmerio.drawbricks.piece.PieceAdapter;
import com.pelmerio.drawbricks.piece.PieceView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/**
 * The sticker tool's decals and the settings tool's piece options.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w780dp-h360dp-land-xxhdpi")
public class PieceSettingsTest {
    private static final int[] CONFIRM_IDS = {com.pelmerio.bricks3dengine.R.id.BTConfirm, R.id.applyButton, R.id.btnSave};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Places the pieces with the pencil, one on each point of a grid on the ground. */
    private static void place(MainActivity main, int... ids) {
        for (int k = 0; k < ids.length; k++) {
            main.setCurrentPiece(main.getPieceHelper().getPieceById(ids[k]));
            AppDriver.tapAt(main, new Vector3((k % 5 - 2) * 192, 0, (k / 5 - 2) * 192));
        }
        assertEquals(ids.length, main.getPieceCount());
    }

    /** A piece's options and size, to tell whether a dialog changed them. */
    private static String state(PieceView view) {
        Object config = view.getAttribute("config");
        return (config != null ? JSONUtils.contentValuesToJSONObject((ContentValues) config).toString() : "-")
                + view.width + "x" + view.height + "x" + view.depth;
    }

    /**
     * In the open dialog, raises the first number that can grow, or else ticks the first box, or
     * else picks the second image of its gallery, then confirms. Returns whether a value changed.
     */
    private static boolean changeAndConfirm(MainActivity main, Dialog dialog) {
        View root = dialog.getWindow().getDecorView();
        ArrayList<View> views = new ArrayList<>();
        root.findViewsWithText(views, "+", View.FIND_VIEWS_WITH_TEXT);
        views.removeIf(view -> !view.isEnabled());
        if (views.isEmpty()) collect(root, views);
        ViewGroup gallery = root.findViewById(R.id.ImageGalleryLayout);
        if (views.isEmpty() && gallery != null) views.add(((ViewGroup) gallery.getChildAt(0)).getChildAt(1));
        boolean changed = !views.isEmpty();
        if (changed) views.get(0).performClick();
        for (int id : CONFIRM_IDS) {
            if (root.findViewById(id) != null) {
                root.findViewById(id).performClick();
                Start.frames(main, 1);
                return changed;
            }
        }
        // The sticker piece takes the tapped sticker at once.
        GridView stickers = root.findViewById(R.id.store_sticker_grid_view);
        stickers.performItemClick(null, 1, 1);
        Start.frames(main, 1);
        return true;
    }

    private static void collect(View view, ArrayList<View> boxes) {
        if (view instanceof CompoundButton) boxes.add(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), boxes);
        }
    }

    /** The view of that piece now in the scene (confirming may rebuild it). */
    private static PieceView viewOf(MainActivity main, Piece piece) {
        for (PieceView view : AppDriver.pieces(main)) {
            if (view.piece == piece) return view;
        }
        throw new AssertionError(piece.getName());
    }

    /**
     * With the settings tool, taps each piece's marker (or the piece, when it has none), changes a
     * value, confirms, and checks that the piece now holds the dialog's options.
     */
    private static void confirmEveryPiecesOptions(MainActivity main) {
        AppDriver.tool(main, "settings");
        for (PieceView view : AppDriver.pieces(main)) {
            Vector3 target = view.colliderMesh.position.clone().add(0, view.height / 2f, 0);
            for (Object3D child : main.getScene().children) {
                if (child instanceof Sprite && child.getTag() == view) target = child.position;
            }
            String before = state(view);
            AppDriver.tapAt(main, target);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(view.piece.getName(), dialog.isShowing());
            boolean changed = changeAndConfirm(main, dialog);
            assertFalse(view.piece.getName(), dialog.isShowing());
            PieceView now = viewOf(main, view.piece);
            if (view.piece instanceof BaseConfigurablePiece) assertNotNull(view.piece.getName(), now.getAttribute("config"));
            if (changed) assertNotEquals(view.piece.getName(), before, state(now));
        }
    }

    /**
     * Chooses the piece in the piece menu, changes and confirms the options it opens, then places
     * it with the pencil at the ground point and checks that the placed piece has the new options.
     */
    private static void chooseChangeAndPlace(MainActivity main, int id, Vector3 at) {
        main.findViewById(R.id.piece_view).performClick();
        GridView grid = ShadowDialog.getLatestDialog().findViewById(R.id.PieceGridView);
        PieceAdapter adapter = (PieceAdapter) grid.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) != null && adapter.getItem(i).getId() == id) grid.performItemClick(null, i, i);
        }
        ConfigurablePiece piece = (ConfigurablePiece) main.getCurrentPiece();
        assertEquals(id, piece.getId());
        String before = JSONUtils.contentValuesToJSONObject(piece.getValues()).toString();
        assertTrue(changeAndConfirm(main, ShadowDialog.getLatestDialog()));
        AppDriver.tool(main, "pencil");
        AppDriver.tapAt(main, at);
        ContentValues placed = (ContentValues) viewOf(main, piece).getAttribute("config");
        assertNotEquals(before, JSONUtils.contentValuesToJSONObject(placed).toString());
    }

    // Stickers: add a decal to a brick, flip it, then remove it
    @Test
    public void stickerIsAddedFlippedAndRemoved() throws Exception {
        MainActivity main = AppDriver.launchWith(folder.getRoot(), AppDriver.scene(
                "{\"id\":1,\"color\":255,\"pos\":[0,32,0],\"rot\":[0,0,0,1]}"));
        AppDriver.tool(main, "sticker");
        AppDriver.tapAt(main, new Vector3(0, 32, 32));
        Object3D[] attach = new Object3D[1];
        main.getScene().forEach(object -> {
            if ("Button-1".equals(object.getName())) attach[0] = object;
            return true;
        });
        AppDriver.tapAt(main, attach[0].getWorldPosition());
        PieceView brick = AppDriver.pieces(main).get(0);
        ArrayList<Object3D> decals = (ArrayList<Object3D>) brick.getAttribute("decals");
        assertEquals(1, decals.size());
        assertEquals(1, main.fileManager.generateJSONObject(false).getJSONArray("pieces").getJSONObject(0).getJSONArray("decals").length());

        ViewGroup modes = main.findViewById(R.id.SBGMode);
        float u = decals.get(0).getGeometry().uvs.array()[0];
        modes.getChildAt(1).performClick();
        AppDriver.tapAt(main, new Vector3(0, 32, 32));
        assertEquals(1 - u, decals.get(0).getGeometry().uvs.array()[0], 0.001f);
        modes.getChildAt(0).performClick();
        AppDriver.tapAt(main, new Vector3(0, 32, 32));
        assertNull(brick.getAttribute("decals"));
    }

    // Every configurable piece's options, from the settings tool (vehicle parts in the
    // vehicle creator) or, for pieces that take them on selection, from the piece menu (the raw
    // geometry piece offers none: it is in neither)
    @Test
    public void everyPiecesOptionsLandInThePiece() {
        MainActivity main = Start.launch(null);
        // Ball, beacon light, character, floor, perforated box, sticker, timer display,
        // transformable, semaphore, shock absorber, piston, rotator, land, aerial and sea engines,
        // and a scalable brick.
        place(main, 72, 71, 82, 75, 70, 85, 81, 9160, 227, 225, 226, 223, 2986, 214, 217, 1);
        confirmEveryPiecesOptions(main);
        // Photo frame and text board take their options on selection from the piece menu.
        chooseChangeAndPlace(main, 61, new Vector3(-192, 0, 192));
        chooseChangeAndPlace(main, 62, new Vector3(0, 0, 192));

        AppDriver.menu(main, R.id.BTVehicleCreator);
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.contentView)).getChildAt(0).performClick();
        Start.frames(main, 1);
        // Horn, thruster, wheel and socket receptacle, in a land vehicle.
        place(main, 222, 228, 208, 241);
        confirmEveryPiecesOptions(main);
    }

    // The transformable box's reset fills only its dialog; the piece takes it on confirm
    @Test
    public void transformableResetReachesThePieceOnlyOnConfirm() {
        MainActivity main = Start.launch(null);
        ConfigurablePiece box = (ConfigurablePiece) main.getPieceHelper().getPieceById(9160);
        box.getValues().put("corner_radius", new int[]{50, 50});
        String before = JSONUtils.contentValuesToJSONObject(box.getValues()).toString();
        for (int button : new int[]{com.pelmerio.bricks3dengine.R.id.BTCancel, com.pelmerio.bricks3dengine.R.id.BTConfirm}) {
            main.setCurrentPiece(box);
            main.updateCurrentPiece(true);
            Dialog dialog = ShadowDialog.getLatestDialog();
            dialog.findViewById(R.id.reset).performClick();
            ShadowDialog.getLatestDialog().findViewById(com.pelmerio.bricks3dengine.R.id.BTConfirm).performClick();
            dialog.findViewById(button).performClick();
            if (button == com.pelmerio.bricks3dengine.R.id.BTCancel) {
                assertEquals(before, JSONUtils.contentValuesToJSONObject(box.getValues()).toString());
            }
        }
        assertFalse(box.getValues().containsKey("corner_radius"));
    }

    // The size dialog takes a thin curved piece down to its own thinnest size
    @Test
    public void thinCurvedPieceScalesDownToItsWall() {
        MainActivity main = Start.launch(null);
        place(main, 49);
        AppDriver.tool(main, "settings");
        PieceView view = AppDriver.pieces(main).get(0);
        AppDriver.tapAt(main, view.colliderMesh.position.clone().add(0, view.height / 2f, 0));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewGroup width = dialog.findViewById(R.id.nucScaleX);
        for (int i = 0; i < 3; i++) width.getChildAt(0).performClick();
        dialog.findViewById(R.id.applyButton).performClick();
        assertEquals(16, AppDriver.pieces(main).get(0).width);
    }

    // A piece with no options only says so
    @Test
    public void pieceWithoutOptionsSaysSo() throws Exception {
        MainActivity main = AppDriver.launchWith(folder.getRoot(), AppDriver.scene(
                "{\"id\":238,\"color\":255,\"pos\":[0,32,0],\"rot\":[0,0,0,1]}"));
        AppDriver.tool(main, "settings");
        Dialog help = ShadowDialog.getLatestDialog();
        AppDriver.tapAt(main, new Vector3(0, 32, 32));
        assertEquals(main.getString(R.string.this_piece_has_no_settings), ShadowToast.getTextOfLatestToast());
        assertEquals(help, ShadowDialog.getLatestDialog());
    }
}
