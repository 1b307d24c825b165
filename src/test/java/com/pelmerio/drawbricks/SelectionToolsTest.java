/*
 * Checks the 3D cursor, face select, merge and bone select tools by launching the app on a scene
 * of JSON bricks and acting on it through AppDriver taps, drags and button clicks. Each test
 * builds its own MainActivity from a fresh temporary folder, so no test sees another's pieces or
 * history. Results are read back from piece views, the scene's piece count and the history
 * manager's count.
 */
package com.pelmerio.drawbricks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.drawbricks.myg.R;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.piece.RawGeometryPiece;
import com.pelmerio.drawbricks.tool.Cursor3DTool;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The 3D cursor, face select, merge and bone select tools, driven by taps on pieces and on their
 * option buttons.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w780dp-h360dp-land-xxhdpi")
public class SelectionToolsTest {
    /**
     * JUnit creates a new folder for each test and deletes it afterwards; launchWith gets its root
     * as the app's storage.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Builds one piece entry with id 1 at height 32 and depth 0, unrotated. extra goes just before
     * the closing brace, so it must be empty or start with a comma: brick(255, 0, "") gives
     * {"id":1,"color":255,"pos":[0,32,0],"rot":[0,0,0,1]}.
     */
    private static String brick(int color, int x, String extra) {
        return "{\"id\":1,\"color\":" + color + ",\"pos\":[" + x + ",32,0],\"rot\":[0,0,0,1]" + extra + "}";
    }

    private static void click(MainActivity main, int id) {
        // Searches the whole window's decor view, so the button is found wherever the tool's
        // options are shown.
        AppDriver.click(main, main.getWindow().getDecorView(), id);
    }

    /** Places two transformable boxes side by side with the pencil, and returns their views. */
    private static PieceView[] placeTwoBoxes(MainActivity main) {
        main.setCurrentPiece(main.getPieceHelper().getPieceById(9160));
        AppDriver.tapAt(main, new Vector3(-64, 0, 0));
        // Relies on a placed piece being appended to the end of the piece list.
        PieceView first = AppDriver.pieces(main).get(AppDriver.pieces(main).size() - 1);
        // The second box goes 32 units right of the first box's collider centre.
        AppDriver.tapAt(main, first.colliderMesh.position.clone().add(32, 0, 0));
        return new PieceView[]{first, AppDriver.pieces(main).get(AppDriver.pieces(main).size() - 1)};
    }

    // The 3D cursor sits on the ground at the view's centre, and a tap on a building puts
    // it at the building's centre
    @Test
    public void cursorFollowsTheViewAndLocksOnABuilding() throws Exception {
        String house = ",\"buildingID\":\"house-1\"";
        MainActivity main = AppDriver.launchWith(folder.getRoot(), AppDriver.scene(brick(255, 256, house), brick(255, 320, house)));
        // Pan is switched on before the cursor tool is chosen, so the drag below moves the view.
        main.findViewById(R.id.bt_enable_pan).performClick();
        AppDriver.tool(main, "cursor_3d");
        // A drag, with the frames that pass between its moves on a device.
        AppDriver.touch(main, MotionEvent.ACTION_DOWN, 600, 300);
        for (int i = 1; i <= 5; i++) {
            AppDriver.touch(main, MotionEvent.ACTION_MOVE, 600 - 60 * i, 300 + 20 * i);
            // One frame after each move lets the renderer draw between touches, as it would on a
            // device.
            Start.frames(main, 1);
        }
        AppDriver.touch(main, MotionEvent.ACTION_UP, 300, 400);
        // The same vector is checked again after the tap below, so getPosition must return a
        // vector the tool updates in place.
        Vector3 cursor = ((Cursor3DTool) main.tools.get("cursor_3d")).getPosition();
        View view = main.getGLView();
        float[] shown = AppDriver.screenPoint(main, cursor);
        // The drag ends with the cursor on the ground (y 0), projected within 2 px of the view's
        // centre.
        assertEquals(0, cursor.y, 0.5f);
        assertEquals(view.getWidth() / 2f, shown[0], 2);
        assertEquals(view.getHeight() / 2f, shown[1], 2);

        // This point is the front face of the brick at x 256, which belongs to house-1.
        AppDriver.tapAt(main, new Vector3(256, 32, 32));
        // The building's centre is (256 + 320) / 2 = 288 on x, at the bricks' height of 32.
        assertTrue(cursor.toString(), cursor.isAlmostEquals(new Vector3(288, 32, 0), 0.5f));
    }

    // Face select: a tap selects the joined top faces of two bricks, which become one piece
    @Test
    public void selectedFacesBecomeOnePiece() throws Exception {
        MainActivity main = AppDriver.launchWith(folder.getRoot(), AppDriver.scene(
                brick(255, 0, ""), brick(255, 64, ""), brick(0xFF0000, 256, "")));
        AppDriver.tool(main, "face_select");
        // This point is the top face of the brick at x 0. The red brick at x 256 is not selected.
        AppDriver.tapAt(main, new Vector3(0, 64, 0));
        click(main, R.id.BTMerge);
        assertEquals(2, main.getPieceCount());
        PieceView face = AppDriver.pieces(main).get(1);
        assertTrue(face.piece instanceof RawGeometryPiece);
        // Two 64-wide bricks at x 0 and 64 give one face 128 wide.
        assertEquals(128, face.width);
        assertEquals(64, face.depth);
        assertEquals(64, face.colliderMesh.position.y, 0.5f);
        assertEquals(255, face.colors[0]);
        // The unselected red brick stays first in the list, and the new face piece follows it.
        assertEquals(0xFF0000, AppDriver.pieces(main).get(0).colors[0]);
        assertEquals(1, main.historyManager.getCount());
    }

    // Merge two transformable boxes into one piece; a brick cannot join
    @Test
    public void mergeJoinsTheSelectedBoxes() throws Exception {
        MainActivity main = AppDriver.launchWith(folder.getRoot(), AppDriver.scene(brick(255, 256, "")));
        PieceView[] boxes = placeTwoBoxes(main);
        AppDriver.tool(main, "merge");
        for (PieceView box : boxes) AppDriver.tapAt(main, box.colliderMesh.position.clone().add(0, 16, 0));
        // This tap on the plain brick must leave it out of the merge: it stays a separate piece,
        // so the count below is 2.
        AppDriver.tapAt(main, new Vector3(256, 64, 0));
        click(main, R.id.BTMerge);
        assertEquals(2, main.getPieceCount());
        PieceView merged = AppDriver.pieces(main).get(1);
        assertTrue(merged.piece instanceof RawGeometryPiece);
        assertEquals(128, merged.width);
        assertEquals(64, merged.height);
        // The history holds three entries: the two pencil placements and the merge.
        assertEquals(3, main.historyManager.getCount());
    }

    // Merging with nothing selected changes nothing
    @Test
    public void mergeWithNothingSelectedDoesNothing() throws Exception {
        MainActivity main = AppDriver.launchWith(folder.getRoot(), AppDriver.scene(brick(255, 0, "")));
        AppDriver.tool(main, "merge");
        click(main, R.id.BTMerge);
        assertEquals(1, main.getPieceCount());
        // A merge with nothing selected adds no history entry.
        assertEquals(0, main.historyManager.getCount());
    }

    // Bone select: name a piece's bone, hide the boned pieces, then remove the bone
    @Test
    public void boneIsAssignedHiddenAndRemoved() throws Exception {
        MainActivity main = AppDriver.launchWith(folder.getRoot(), AppDriver.scene(brick(255, 0, ""), brick(255, 256, "")));
        AppDriver.tool(main, "bone_select");
        // This tap selects the brick at x 0 by its front face. Confirming then gives it the bone
        // named Head.
        AppDriver.tapAt(main, new Vector3(0, 32, 32));
        click(main, R.id.BTConfirm);
        PieceView head = AppDriver.pieces(main).get(0);
        assertEquals("Head", head.getAttribute("bone"));
        assertNull(AppDriver.pieces(main).get(1).getAttribute("bone"));
        // The bone is also written to the saved JSON under the piece's "bone" key.
        assertEquals("Head", main.fileManager.generateJSONObject(false).getJSONArray("pieces").getJSONObject(0).getString("bone"));

        click(main, R.id.BTHide);
        // Hide acts only on pieces that have a bone, so the brick without one stays visible.
        assertFalse(head.colliderMesh.isVisible());
        assertTrue(AppDriver.pieces(main).get(1).colliderMesh.isVisible());
        click(main, R.id.BTHide);
        // The boned brick is selected again before Remove takes its bone away.
        AppDriver.tapAt(main, new Vector3(0, 32, 32));
        click(main, R.id.BTRemove);
        assertNull(head.getAttribute("bone"));
    }
}
