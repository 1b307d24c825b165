package com.pelmerio.drawbricks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.drawbricks.myg.R;
import com.pelmerio.drawbricks.piece.PieceView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The move, rotate, scale and clone tools, driven by taps on pieces and on their gizmo's buttons.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w780dp-h360dp-land-xxhdpi")
public class TransformToolsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A piece entry of a scene file; extra is more JSON members or empty. */
    private static String piece(int id, int x, int y, int z, String extra) {
        return "{\"id\":" + id + ",\"color\":255,\"pos\":[" + x + "," + y + "," + z + "],\"rot\":[0,0,0,1]" + extra + "}";
    }

    /** The world point of the shown gizmo's button on that side of the selection. */
    private static Vector3 gizmoButton(MainActivity main, Vector3 side) {
        for (Object3D gizmo : main.getScene().children) {
            if (!gizmo.isVisible()) continue;
            for (Object3D button : gizmo.children) {
                if (!(button instanceof Mesh) || button.getTag() == null) continue;
                Vector3 at = button.getWorldPosition(new Vector3());
                if (at.clone().sub(gizmo.position).normalize().isAlmostEquals(side, 0.01f)) return at;
            }
        }
        throw new AssertionError("no gizmo button");
    }

    private static Vector3 position(MainActivity main, int index) {
        return AppDriver.pieces(main).get(index).colliderMesh.position;
    }

    private static void assertAt(Vector3 position, float x, float y, float z) {
        assertTrue(position.toString(), position.isAlmostEquals(new Vector3(x, y, z), 0.5f));
    }

    // Move: a whole building with the gizmo (its up button faces away from the camera),
    // then one 4x2x1 brick by dragging it along the ground
    @Test
    public void moveBuildingWithTheGizmoThenDragOnePiece() throws Exception {
        String house = ",\"buildingID\":\"house-1\"";
        MainActivity main = AppDriver.launchWith(folder.getRoot(), AppDriver.scene(
                piece(1, 0, 32, 0, house), piece(1, 0, 96, 0, house), piece(3, 256, 16, 0, "")));
        AppDriver.tool(main, "move");
        View building = main.findViewById(R.id.CHKMoveBuilding);
        building.performClick();
        AppDriver.tapAt(main, new Vector3(0, 32, 32));
        AppDriver.tapAt(main, gizmoButton(main, Vector3.right));
        assertAt(position(main, 0), 32, 32, 0);
        assertAt(position(main, 1), 32, 96, 0);
        assertAt(position(main, 2), 256, 16, 0);
        AppDriver.tapAt(main, gizmoButton(main, Vector3.up));
        assertAt(position(main, 0), 32, 64, 0);

        building.performClick();
        AppDriver.tapAt(main, new Vector3(256, 16, 32));
        float[] from = AppDriver.screenPoint(main, new Vector3(256, 16, 32));
        float[] to = AppDriver.screenPoint(main, new Vector3(448, 0, 0));
        AppDriver.drag(main, from[0], from[1], to[0], to[1], 5);
        assertEquals(448, position(main, 2).x, 0.5f);
        assertEquals(16, position(main, 2).y, 0.5f);
        assertEquals(3, main.historyManager.getCount());
    }

    // Centring a vehicle on the origin in the vehicle creator
    @Test
    public void centreButtonPutsTheVehicleOnTheOrigin() {
        MainActivity main = Start.launch(null);
        AppDriver.menu(main, R.id.BTVehicleCreator);
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.contentView)).getChildAt(0).performClick();
        Start.frames(main, 1);
        AppDriver.tapAt(main, new Vector3(256, 0, 128));
        AppDriver.tapAt(main, new Vector3(256, 64, 128));
        AppDriver.tool(main, "move");
        main.findViewById(R.id.CHKMoveBuilding).performClick();
        AppDriver.click(main, main.getWindow().getDecorView(), R.id.BTCenter);
        assertAt(position(main, 0), 0, 32, 0);
        assertAt(position(main, 1), 0, 96, 0);
    }

    // Rotate a 4x2x1 brick a quarter turn about the vertical axis
    @Test
    public void rotateButtonTurnsThePieceAQuarter() throws Exception {
        MainActivity main = AppDriver.launchWith(folder.getRoot(), AppDriver.scene(piece(3, 0, 16, 0, "")));
        AppDriver.tool(main, "rotate");
        AppDriver.tapAt(main, new Vector3(0, 16, 32));
        AppDriver.tapAt(main, gizmoButton(main, Vector3.left));
        PieceView brick = AppDriver.pieces(main).get(0);
        Vector3 size = brick.computeBoundingBox().getSize().round();
        assertTrue(size.toString(), size.isAlmostEquals(new Vector3(64, 32, 128), 0.5f));
        assertEquals(0.7071f, Math.abs(brick.colliderMesh.quaternion.y), 0.001f);
        assertEquals(1, main.historyManager.getCount());
    }

    // Scale a brick one unit wider with the gizmo's right button
    @Test
    public void scaleButtonWidensThePieceFromItsLeftEdge() throws Exception {
        MainActivity main = AppDriver.launchWith(folder.getRoot(), AppDriver.scene(piece(1, 0, 32, 0, "")));
        AppDriver.tool(main, "scale");
        AppDriver.tapAt(main, new Vector3(0, 32, 32));
        AppDriver.tapAt(main, gizmoButton(main, Vector3.right));
        PieceView brick = AppDriver.pieces(main).get(0);
        assertEquals(96, brick.width);
        assertAt(brick.colliderMesh.position, 16, 32, 0);
        assertEquals(1, main.historyManager.getCount());
    }

    // A piece that cannot be scaled (a chair) says so and is left as it was
    @Test
    public void unscalablePieceIsRefused() throws Exception {
        MainActivity main = AppDriver.launchWith(folder.getRoot(), AppDriver.scene(piece(238, 0, 32, 0, "")));
        AppDriver.tool(main, "scale");
        AppDriver.tapAt(main, new Vector3(0, 32, 32));
        assertEquals(main.getString(R.string.you_cannot_scale_this_piece), ShadowToast.getTextOfLatestToast());
        assertEquals(64, AppDriver.pieces(main).get(0).width);
        assertEquals(0, main.historyManager.getCount());
    }

    // A brick 3 degrees off a right angle (-87) is straightened to the nearest one (-90)
    @Test
    public void rotateStraightensAnOffAnglePieceToTheNearestRightAngle() throws Exception {
        MainActivity main = AppDriver.launchWith(folder.getRoot(), AppDriver.scene(
                "{\"id\":3,\"color\":255,\"pos\":[0,16,0],\"rot\":[0,-0.6883546,0,0.7253744]}"));
        AppDriver.tool(main, "rotate");
        AppDriver.tapAt(main, new Vector3(0, 16, 32));
        Quaternion rotation = AppDriver.pieces(main).get(0).colliderMesh.quaternion;
        assertEquals(-0.7071f, rotation.y * Math.signum(rotation.w), 0.001f);
    }

    // A round brick turned a quarter about the vertical axis narrows with the gizmo's left
    // button, across and along alike
    @Test
    public void scaleButtonNarrowsATurnedRoundBrick() throws Exception {
        MainActivity main = AppDriver.launchWith(folder.getRoot(), AppDriver.scene(
                "{\"id\":64,\"color\":255,\"pos\":[0,32,0],\"rot\":[0,0.7071068,0,0.7071068]}"));
        AppDriver.tool(main, "scale");
        AppDriver.tapAt(main, new Vector3(0, 32, 32));
        AppDriver.tapAt(main, gizmoButton(main, Vector3.left));
        PieceView brick = AppDriver.pieces(main).get(0);
        assertEquals(32, brick.width);
        assertEquals(32, brick.depth);
    }

    // Clone a selected piece and place the copy with a tap
    @Test
    public void cloneSelectionAndPlaceTheCopy() throws Exception {
        MainActivity main = AppDriver.launchWith(folder.getRoot(), AppDriver.scene(piece(1, 0, 32, 0, "")));
        AppDriver.tool(main, "clone");
        AppDriver.tapAt(main, new Vector3(0, 32, 32));
        View root = main.getWindow().getDecorView();
        AppDriver.click(main, root, R.id.BTClone);
        AppDriver.tapAt(main, new Vector3(-256, 0, 256));
        AppDriver.click(main, root, R.id.BTConfirm);
        assertEquals(2, main.getPieceCount());
        PieceView copy = AppDriver.pieces(main).get(1);
        assertAt(copy.colliderMesh.position, -256, 32, 256);
        assertEquals(255, copy.colors[0]);
        assertAt(position(main, 0), 0, 32, 0);
        assertEquals(1, main.historyManager.getCount());
    }

    // Turning placed copies that would hit the originals leaves them in the scene where
    // they were placed
    @Test
    public void turningBlockedCopiesLeavesThemInPlace() throws Exception {
        MainActivity main = AppDriver.launchWith(folder.getRoot(), AppDriver.scene(piece(1, 0, 32, 0, ""), piece(1, 64, 32, 0, "")));
        AppDriver.tool(main, "clone");
        // The right brick first: turned, its copy would land on the originals.
        AppDriver.tapAt(main, new Vector3(64, 32, 32));
        AppDriver.tapAt(main, new Vector3(0, 32, 32));
        View root = main.getWindow().getDecorView();
        AppDriver.click(main, root, R.id.BTClone);
        AppDriver.tapAt(main, new Vector3(32, 0, 64));
        AppDriver.click(main, root, R.id.BTRotate);
        for (PieceView copy : AppDriver.pieces(main).subList(2, 4)) {
            assertSame(main.getScene(), copy.colliderMesh.getParent());
        }
        assertAt(position(main, 2), 64, 32, 64);
        assertAt(position(main, 3), 0, 32, 64);
    }
}
