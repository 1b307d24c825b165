/*
 * Drives the camera controls, the piece menu dialog and the colour picker on a freshly launched,
 * empty editor, using simulated drags, pinches, clicks and menu entries. Camera checks measure the
 * camera's distance to the orbit target, which orbiting keeps and zooming shrinks. Menu checks
 * find an entry by the piece its adapter item holds rather than by its position. Dialogs are found
 * as the latest one shown, so each helper has to run right after the click that opens its dialog.
 */
package com.pelmerio.drawbricks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import com.pelmerio.bricks3dengine.controls.OrbitControls;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.drawbricks.billing.BillingConstants;
import com.pelmerio.drawbricks.myg.R;
import com.pelmerio.drawbricks.piece.Piece;
import com.pelmerio.drawbricks.piece.PieceAdapter;
import com.pelmerio.drawbricks.piece.TextPiece;
import com.pelmerio.drawbricks.widget.ColorButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The camera, the piece menu and the colour picker, driven by touches and taps.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w780dp-h360dp-land-xxhdpi")
public class EditorInputTest {

    private static float distance(MainActivity main) {
        // This is the orbit radius: orbiting leaves it unchanged and zooming reduces it.
        return main.getCamera().position.distanceTo(main.getOrbitControls().target);
    }

    private static void clickChild(MainActivity main, int parentId, int index) {
        ((ViewGroup) main.findViewById(parentId)).getChildAt(index).performClick();
        // One frame lets the click reach the camera before the test measures it.
        Start.frames(main, 1);
    }

    /** Opens the piece menu and taps the entry of the piece with that id; false if not listed. */
    private static boolean tapPiece(MainActivity main, int id) {
        Dialog menu = ShadowDialog.getLatestDialog();
        GridView grid = menu.findViewById(R.id.PieceGridView);
        PieceAdapter adapter = (PieceAdapter) grid.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Piece piece = adapter.getItem(i);
            // A negative id matches an item that holds no piece; any other id matches the item
            // whose piece has that id. The first match is clicked and its result returned, and
            // false is returned when nothing matches, as for a piece the adapter leaves out.
            if (id < 0 ? piece == null : piece != null && piece.getId() == id) {
                return grid.performItemClick(null, i, i);
            }
        }
        return false;
    }

    // Camera
    @Test
    public void cameraOrbitsPansZoomsAndResetsFromMenu() {
        MainActivity main = Start.launch(null);
        OrbitControls controls = main.getOrbitControls();
        Vector3 start = main.getCamera().position.clone();
        float d0 = distance(main);

        // A 400 px horizontal drag orbits the camera. Its x moves by more than a unit while the
        // distance stays within one unit, and the drag places no piece.
        AppDriver.drag(main, 1170, 540, 1570, 540, 8);
        assertNotEquals(start.x, main.getCamera().position.x, 1f);
        assertEquals(d0, distance(main), 1f);
        assertEquals(0, main.getPieceCount());

        clickChild(main, R.id.BTArea, 0);
        // The first child of BTArea zooms one step, to 0.8 of the starting distance; the pinch
        // then brings the camera more than 10 units closer.
        assertEquals(d0 * 0.8f, distance(main), 1f);
        AppDriver.pinch(main, 1170, 540, 200, 800, 6);
        assertTrue(distance(main) < d0 * 0.8f - 10);

        main.findViewById(R.id.bt_enable_pan).performClick();
        assertTrue(controls.isEnablePan());
        // With pan on, a vertical drag moves the target itself, taking it more than 10 units from
        // the origin.
        AppDriver.drag(main, 1170, 540, 1170, 240, 6);
        assertTrue(controls.target.length() > 10);

        AppDriver.menu(main, com.anythink.sdk.core.R.drawable.anythink_expressad_alertview_cancel_bg_nor);
        // After that menu entry the target must be back at the origin.
        assertEquals(0, controls.target.length(), 0.01f);
        // What is left of the orbit's damping may still turn it a little.
        assertEquals(0, start.distanceTo(main.getCamera().position), 5f);
    }

    // Piece menu
    @Test
    public void pieceMenuOpensGroupsHidesPremiumAndOpensOptions() {
        MainActivity main = Start.launch(null);
        main.findViewById(R.id.piece_view).performClick();
        int premium = BillingConstants.premiumPackPieceIds.get(0);
        // Before the purchase, the first premium piece is not listed, so tapPiece finds nothing.
        assertFalse(tapPiece(main, premium));
        // The slope group's cover opens the group; a piece in it becomes the current piece.
        assertTrue(tapPiece(main, 10));
        // A frame draws the open group's items and its back button.
        Start.frames(main, 1);
        // Picking piece 11 inside the open group makes it the current piece and closes the menu.
        assertTrue(tapPiece(main, 11));
        assertEquals(11, main.getCurrentPiece().getId());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        main.billingProvider.setPremiumPackPurchased(true);
        // The purchase flag is set and the completion callback is run, in that order, before the
        // menu is opened again.
        main.onPurchaseCompleted();
        main.findViewById(R.id.piece_view).performClick();
        // In the reopened menu, the test first taps an item with no piece, then the premium piece,
        // which now becomes current.
        assertTrue(tapPiece(main, -1));
        assertTrue(tapPiece(main, premium));
        assertEquals(premium, main.getCurrentPiece().getId());

        main.findViewById(R.id.piece_view).performClick();
        assertTrue(tapPiece(main, 84));
        Dialog options = ShadowDialog.getLatestDialog();
        assertTrue(options.isShowing());
        // Piece 84 is a text piece, and choosing it opens its options dialog instead of closing
        // the menu.
        assertTrue(main.getCurrentPiece() instanceof TextPiece);
    }

    // An options dialog refuses an empty text
    @Test
    public void textOptionsRefuseEmptyText() {
        MainActivity main = Start.launch(null);
        main.findViewById(R.id.piece_view).performClick();
        tapPiece(main, 84);
        Dialog options = ShadowDialog.getLatestDialog();
        // Confirming while the text field is still empty leaves the dialog open.
        options.findViewById(com.pelmerio.bricks3dengine.R.id.BTConfirm).performClick();
        assertTrue(options.isShowing());
        ((EditText) options.findViewById(com.anythink.sdk.core.R.drawable.anythink_myoffer_video_mute_icon)).setText("Hi");
        options.findViewById(com.pelmerio.bricks3dengine.R.id.BTConfirm).performClick();
        assertFalse(options.isShowing());
        // After "Hi" is typed, confirming closes the dialog and stores the text under the key
        // "text" in the piece's values.
        assertEquals("Hi", ((TextPiece) main.getCurrentPiece()).getValues().getString("text"));
    }

    // Colour picker, primary and secondary colours
    @Test
    public void colorPickerSetsPrimaryAndSecondaryColours() {
        MainActivity main = Start.launch(null);
        main.findViewById(R.id.bt_show_color_picker).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ViewGroup palette = picker.findViewById(com.pelmerio.bricks3dengine.R.id.color_picker_palette);
        // Palette taps set the primary colour until the secondary button is clicked, then they set
        // the secondary. Index 5 gives 0xfff44336 and index 17 gives 0xff2196f3.
        palette.getChildAt(5).performClick();
        picker.findViewById(com.pelmerio.bricks3dengine.R.id.color_picker_secondary).performClick();
        palette.getChildAt(17).performClick();
        picker.findViewById(com.pelmerio.bricks3dengine.R.id.BTConfirm).performClick();
        assertArrayEquals(new int[]{0xfff44336, 0xff2196f3}, main.getColors());
        assertEquals(0xfff44336, ((ColorButton) main.findViewById(R.id.bt_show_color_picker)).getInnerColor());

        // White tapped for both colours, then Cancel, leaves them as they were.
        main.findViewById(R.id.bt_show_color_picker).performClick();
        // The picker and palette from the first opening are used again, so this relies on the
        // button showing the same dialog instance.
        palette.getChildAt(0).performClick();
        picker.findViewById(com.pelmerio.bricks3dengine.R.id.color_picker_primary).performClick();
        palette.getChildAt(0).performClick();
        AppDriver.click(main, picker.getWindow().getDecorView(), com.pelmerio.bricks3dengine.R.id.BTCancel);

        // The new brick takes the current colours, which shows that white chosen for both and then
        // cancelled did not replace them.
        AppDriver.tap(main, 1170, 540);
        assertArrayEquals(new int[]{0xfff44336, 0xff2196f3}, AppDriver.pieces(main).get(0).colors);
    }
}
