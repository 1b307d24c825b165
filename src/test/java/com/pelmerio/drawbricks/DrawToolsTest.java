/*
 * Checks the pencil, eraser, paint bucket and eyedropper by launching the editor under
 * Robolectric, either empty or from a three-brick scene in a temporary folder. Each test taps
 * world points after projecting them to the screen, then reads the pieces back. A tool is chosen
 * by clicking the toolbar view tagged "tool_" plus its name and running one frame, and colours
 * come from the picker dialog's palette. pieceAt matches a piece by its collider's centre, so
 * every coordinate asserted is a centre, not a corner. Each test launches its own activity, so no
 * scene is shared between tests.
 */
package com.pelmerio.drawbricks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;

import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dengine.widget.SeekBar;
import com.pelmerio.drawbricks.myg.R;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.tool.EyedropperTool;
import com.pelmerio.drawbricks.tool.PencilTool;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


/**
 * The pencil, eraser, paint bucket and eyedropper, used by taps on the 3D view.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w780dp-h360dp-land-xxhdpi")
public class DrawToolsTest {
    /**
     * Gives launchWithThreeBricks a fresh folder for its scene file in each test; the rule deletes
     * it after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Launches with three bricks along x: red at 0 and 64 (building-1), blue at 128. */
    private MainActivity launchWithThreeBricks() throws Exception {
        // Each brick is piece id 1 centred at y 32, half of its 64-unit height, so it stands on
        // the grid. 16711680 is 0xff0000 and 255 is 0x0000ff. Only the first two bricks carry a
        // buildingID, which the whole-building eraser relies on.
        return AppDriver.launchWith(folder.getRoot(), AppDriver.scene(
                "{\"id\":1,\"color\":16711680,\"pos\":[0,32,0],\"rot\":[0,0,0,1],\"buildingID\":\"building-1\"}",
                "{\"id\":1,\"color\":16711680,\"pos\":[64,32,0],\"rot\":[0,0,0,1],\"buildingID\":\"building-1\"}",
                "{\"id\":1,\"color\":255,\"pos\":[128,32,0],\"rot\":[0,0,0,1]}"));
    }

    /** The piece centred at x, y, z, or null. */
    private static PieceView pieceAt(MainActivity main, float x, float y, float z) {
        for (PieceView view : AppDriver.pieces(main)) {
            // Anything within 0.5 units counts as a match, which allows for float rounding after
            // snapping; the first match in the list wins.
            if (view.colliderMesh.position.distanceTo(new Vector3(x, y, z)) < 0.5f) return view;
        }
        return null;
    }

    /** Taps the 3D view where the world point shows. */
    private static void tapAt(MainActivity main, float x, float y, float z) {
        // The world point is projected through the current camera, so the tap lands on whatever is
        // drawn there; after the camera moves, the same world point gives a different screen
        // point.
        float[] p = AppDriver.screenPoint(main, new Vector3(x, y, z));
        AppDriver.tap(main, p[0], p[1]);
    }

    private static void selectTool(MainActivity main, String name) {
        main.findViewById(R.id.toolbar_layout).findViewWithTag("tool_" + name).performClick();
        // One frame lets the tool switch take effect before the next tap.
        Start.frames(main, 1);
    }

    /** Picks palette colour index in the colour picker, as primary, and confirms. */
    private static void pickColor(MainActivity main, int index) {
        main.findViewById(R.id.bt_show_color_picker).performClick();
        // The picker is found as the latest dialog, so nothing may open another dialog between the
        // click and this lookup.
        Dialog picker = ShadowDialog.getLatestDialog();
        ((ViewGroup) picker.findViewById(com.pelmerio.bricks3dengine.R.id.color_picker_palette)).getChildAt(index).performClick();
        // Confirming is what makes the palette tap the primary colour.
        picker.findViewById(com.pelmerio.bricks3dengine.R.id.BTConfirm).performClick();
    }

    // Pencil
    @Test
    public void pencilPlacesBrickSnappedToGridThenOnTopOfIt() {
        MainActivity main = Start.launch(null);
        assertTrue(main.getActiveTool() instanceof PencilTool);
        // The pencil is active at launch, and screen point 1100, 600 falls on the empty grid, so
        // one brick is placed and one history step is recorded.
        AppDriver.tap(main, 1100, 600);
        assertEquals(1, main.getPieceCount());
        Vector3 first = AppDriver.pieces(main).get(0).colliderMesh.position.clone();
        // A 2x2x2 brick is 64 wide and 64 tall: it stands on the grid, its sides on 32-unit lines.
        assertEquals(32, first.y, 0.01f);
        assertEquals(0, Math.abs(first.x) % 32, 0.01f);
        assertEquals(0, Math.abs(first.z) % 32, 0.01f);
        assertFalse(main.historyManager.isEmpty());

        // The first brick's top face is at its centre y plus half its height, 32, so a tap there
        // stacks a new brick centred at 32 + 64 = 96.
        tapAt(main, first.x, first.y + 32, first.z);
        assertEquals(2, main.getPieceCount());
        assertTrue(pieceAt(main, first.x, 96, first.z) != null);

        // A 1x1x1 brick from the piece menu, tapped near a corner of that brick's top, fills the
        // cell tapped.
        main.findViewById(R.id.piece_view).performClick();
        ((GridView) ShadowDialog.getLatestDialog().findViewById(R.id.PieceGridView)).performItemClick(null, 1, 1);
        // Grid item 1 holds piece id 2, the 1x1x1 brick.
        assertEquals(2, main.getCurrentPiece().getId());
        // The stacked brick's top is at 96 + 32 = 128. A tap 20 units in from the centre on x and
        // z falls in the 32-unit cell centred 16 in, and the 32-tall brick centres at 128 + 16 =
        // 144.
        tapAt(main, first.x + 20, 128, first.z + 20);
        assertTrue(pieceAt(main, first.x + 16, 144, first.z + 16) != null);

        // Texture brick 66 shows tile 2 of bricks.png, one row of six 16 px tiles.
        Texture tile = ((MeshMaterial) main.getPieceHelper().getPieceById(66).createMaterial(0xffffff)).getTexture();
        // Tile 2 of six across starts at 2/6 of the texture width, about 0.333; the row offset
        // stays 0 because there is only one row.
        assertEquals(2 / 6f, tile.offset.x, 1e-6f);
        assertEquals(0, tile.offset.y, 0);
    }

    // Eraser
    @Test
    public void eraserRemovesPieceThenWholeBuilding() throws Exception {
        MainActivity main = launchWithThreeBricks();
        selectTool(main, "eraser");
        // The eraser on the blue brick at 128 removes only that brick and leaves both building-1
        // bricks.
        tapAt(main, 128, 32, 0);
        assertEquals(2, main.getPieceCount());
        assertTrue(pieceAt(main, 128, 32, 0) == null);

        ((CheckBox) main.findViewById(R.id.CHKDeleteBuild)).setChecked(true);
        // With the building box checked, a tap on a building-1 brick asks for confirmation first;
        // confirming removes both bricks of that building, so the count falls from 2 to 0.
        tapAt(main, 0, 32, 0);
        Dialog confirm = ShadowDialog.getLatestDialog();
        AppDriver.click(main, confirm.getWindow().getDecorView(), com.pelmerio.bricks3dengine.R.id.BTConfirm);
        assertEquals(0, main.getPieceCount());
    }

    // Paint bucket
    @Test
    public void paintBucketRecoloursPieceThenAllOfOneColourWithOpacity() throws Exception {
        MainActivity main = launchWithThreeBricks();
        selectTool(main, "paint_bucket");
        // Palette index 12 is the green 0xff4caf50 that the next lines expect.
        pickColor(main, 12);
        int green = 0xff4caf50;
        // Only the tapped blue brick turns green. The red brick at 0 keeps 0xff0000, which is
        // compared without its alpha byte.
        tapAt(main, 128, 32, 0);
        assertEquals(green, pieceAt(main, 128, 32, 0).colors[0]);
        assertEquals(0xff0000, pieceAt(main, 0, 32, 0).colors[0] & 0xffffff);

        ((CheckBox) main.findViewById(R.id.check_replace_all)).setChecked(true);
        ((SeekBar) main.findViewById(R.id.bar_opacity)).setValue(60);
        // With replace-all on, tapping the red brick at 64 recolours both red bricks, while the
        // brick at 128, now green, keeps its colour. Opacity 60 gives alpha 0x99, because 60% of
        // 255 is 153.
        tapAt(main, 64, 32, 0);
        assertEquals(0x994caf50, pieceAt(main, 0, 32, 0).colors[0]);
        assertEquals(0x994caf50, pieceAt(main, 64, 32, 0).colors[0]);
        assertEquals(green, pieceAt(main, 128, 32, 0).colors[0]);
    }

    // A piece that can't be see-through is painted opaque, with a message
    @Test
    public void paintBucketKeepsCharacterOpaque() throws Exception {
        // The tap at the origin must hit the scene's single character piece.
        MainActivity main = AppDriver.launchWith(folder.getRoot(), AppDriver.scene(LaunchTest.CHARACTER));
        selectTool(main, "paint_bucket");
        pickColor(main, 12);
        SeekBar opacity = main.findViewById(R.id.bar_opacity);
        opacity.setValue(60);
        tapAt(main, 0, 0, 0);
        // Even with opacity at 60, the colour keeps full alpha 0xff, the slider is set back to
        // 100, and a toast gives the reason.
        assertEquals(0xff4caf50, AppDriver.pieces(main).get(0).colors[0]);
        assertEquals(100, opacity.getValue(), 0.01f);
        assertEquals(main.getString(R.string.this_piece_does_not_accept_transparency), ShadowToast.getTextOfLatestToast());
    }

    // Eyedropper, from the colour picker's copy button
    @Test
    public void eyedropperTakesPieceColour() throws Exception {
        MainActivity main = launchWithThreeBricks();
        main.findViewById(R.id.bt_show_color_picker).performClick();
        // The copy button in the picker dialog makes the eyedropper the active tool.
        AppDriver.click(main, ShadowDialog.getLatestDialog().getWindow().getDecorView(), com.pelmerio.bricks3dengine.R.id.color_picker_copy);
        assertTrue(main.getActiveTool() instanceof EyedropperTool);
        // Tapping the blue brick copies 0x0000ff with full alpha into the picker, shows the picker
        // dialog again and returns to the pencil.
        tapAt(main, 128, 32, 0);
        assertEquals(0xff0000ff, main.getColorPicker().getCurrentColor());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(main.getActiveTool() instanceof PencilTool);
    }
}
